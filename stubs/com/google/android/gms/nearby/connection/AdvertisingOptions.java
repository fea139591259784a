/* Stand-in for Nearby Connections' AdvertisingOptions (play-services-nearby is not served here). */
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    public AdvertisingOptions(Strategy strategy) {
    }
}
