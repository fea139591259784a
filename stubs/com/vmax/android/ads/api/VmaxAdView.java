/*
 * Stand-in for the Vmax ad SDK's VmaxAdView (the SDK is not served here). There is no ad network:
 * cacheAd reports onAdError, unless a test has called setFill(true); then cacheAd makes the ad
 * ready and reports onAdReady, and showAd ends the ad at once with onAdClose, as there is no ad
 * screen to show.
 */
package com.vmax.android.ads.api;

import android.content.Context;

import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

public class VmaxAdView {
    public static final int UX_INTERSTITIAL = 1;

    public enum AdState {
        STATE_AD_NOT_REQUESTED,
        STATE_AD_READY
    }

    private static boolean fill = false;

    /** Test setting: whether cacheAd finds an ad. */
    public static void setFill(boolean adsAvailable) {
        fill = adsAvailable;
    }

    private final String adSpotId;
    private VmaxAdListener listener;
    private AdState state = AdState.STATE_AD_NOT_REQUESTED;

    public VmaxAdView(Context context, String adSpotId, int uxType) {
        this.adSpotId = adSpotId;
    }

    public void setAdListener(VmaxAdListener listener) {
        this.listener = listener;
    }

    public void cacheAd() {
        if (!fill) {
            state = AdState.STATE_AD_NOT_REQUESTED;
            listener.onAdError(new VmaxAdError("No ad for " + adSpotId));
            return;
        }
        state = AdState.STATE_AD_READY;
        listener.onAdReady(this);
    }

    public void showAd() {
        if (state != AdState.STATE_AD_READY) {
            return;
        }
        state = AdState.STATE_AD_NOT_REQUESTED;
        listener.onAdClose();
    }

    public AdState getAdState() {
        return state;
    }
}
