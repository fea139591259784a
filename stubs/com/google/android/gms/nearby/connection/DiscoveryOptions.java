/* Stand-in for Nearby Connections' DiscoveryOptions (play-services-nearby is not served here). */
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    public DiscoveryOptions(Strategy strategy) {
    }
}
