/* Stand-in for Nearby Connections' PayloadTransferUpdate (play-services-nearby is not served here). */
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
}
