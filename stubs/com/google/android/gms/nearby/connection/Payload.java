/* Stand-in for Nearby Connections' Payload (bytes only) (play-services-nearby is not served here). */
package com.google.android.gms.nearby.connection;

public final class Payload {
    public interface Type {
        int BYTES = 1;
        int FILE = 2;
        int STREAM = 3;
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
