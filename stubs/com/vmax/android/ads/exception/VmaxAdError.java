/* Stand-in for the Vmax ad SDK's VmaxAdError (the SDK is not served here). */
package com.vmax.android.ads.exception;

public class VmaxAdError extends Exception {
    public VmaxAdError(String message) {
        super(message);
    }
}
