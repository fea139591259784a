/* Stand-in for Nearby Connections' ConnectionsStatusCodes (the codes that the stand-in gives) (play-services-nearby is not served here). */
package com.google.android.gms.nearby.connection;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ALREADY_ADVERTISING = 8001;
    public static final int STATUS_ALREADY_DISCOVERING = 8002;
    public static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
    public static final int STATUS_CONNECTION_REJECTED = 8004;
    public static final int STATUS_BLUETOOTH_ERROR = 8007;
    public static final int STATUS_OUT_OF_ORDER_API_CALL = 8009;
    public static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    private ConnectionsStatusCodes() {
    }
}
