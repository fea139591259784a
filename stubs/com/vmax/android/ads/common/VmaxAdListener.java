/* Stand-in for the Vmax ad SDK's VmaxAdListener (the SDK is not served here). */
package com.vmax.android.ads.common;

import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.exception.VmaxAdError;

public interface VmaxAdListener {
    void onAdError(VmaxAdError error);

    void onAdReady(VmaxAdView adView);

    void onAdClose();

    void onAdMediaEnd(boolean completed, long reward);
}
