/* Stand-in for Nearby Connections' ConnectionInfo (play-services-nearby is not served here). */
package com.google.android.gms.nearby.connection;

/**
 * Unlike the real class, it has no isIncomingConnection().
 */
public final class ConnectionInfo {
    private final String endpointName;
    private final String authenticationToken;

    public ConnectionInfo(String endpointName, String authenticationToken) {
        this.endpointName = endpointName;
        this.authenticationToken = authenticationToken;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
