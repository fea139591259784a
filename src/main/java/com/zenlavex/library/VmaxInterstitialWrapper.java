/*
 * Wraps a single VMAX interstitial ad view held in static fields. init builds the view and starts
 * caching it. The show methods run on the UI thread and either display the cached ad or open
 * OfflineAdsActivity with the stored drawable and package name. The shared listener handles errors
 * by waiting ten seconds, clearing the view and calling init again. On close it caches the next ad
 * and tells native code. init must run before any show call, because activity is only set there.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

import java.util.Timer;
import java.util.TimerTask;

public class VmaxInterstitialWrapper
{
    public static String PACKAGE_NAME;
    public static boolean interstitialInited = false;
    private static Activity activity = null;
    public static VmaxAdView vmaxAdView = null;
    /**
     * Copied from DRAWABLE_OFFLINE_INTERSTITIAL in init and sent to the offline screen as the
     * "DRAWABLE" extra.
     */
    public static int INTERSTITIAL_OFFLINE = 0;
    public static int DRAWABLE_OFFLINE_INTERSTITIAL = 0;

    private static String ADS_ID;
    private static int counter = 0;
    /**
     * Once set true by showOfflineInterstitial, further calls start no second OfflineAdsActivity
     * while it stays true.
     */
    static boolean isShowingOfflineAds = false;
    // One timer thread serves every retry
    private static final Timer timer = new Timer();
    private static VmaxAdListener listener = new VmaxAdListener() {
        @Override
        public void onAdError(VmaxAdError vmaxAdError) {
            // The TimerTask runs on the timer's own thread, so the retry posts back to the UI
            // thread before it touches the view or calls init.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TimerTask timerTask = new TimerTask() {

                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Must be cleared first, because init does nothing while
                                    // vmaxAdView is non-null.
                                    vmaxAdView = null;
                                    // cacheAds
                                    init(activity, ADS_ID, DRAWABLE_OFFLINE_INTERSTITIAL, PACKAGE_NAME);
                                }
                            });
                        }
                    };
                    timer.schedule(timerTask, 10000);
                }
            });
        }

        @Override
        public void onAdReady(VmaxAdView vmaxAdView) {
        }

        @Override
        public void onAdClose() {
            // Recaching the same view after close lets the next show call find a ready ad.
            if (vmaxAdView != null) {
                vmaxAdView.cacheAd();
            }

            onInterstitialDismissed();
        }

        @Override
        public void onAdMediaEnd(boolean b, long l) {
        }
    };

    public static void init(final Activity act, final String key, final int interstitialR, final String OfflinePackageName){
        // A second call while a view exists changes nothing, so a new activity, key or drawable
        // passed then is ignored.
        if (vmaxAdView == null) {
            activity = act;
            DRAWABLE_OFFLINE_INTERSTITIAL = interstitialR;
            INTERSTITIAL_OFFLINE = DRAWABLE_OFFLINE_INTERSTITIAL;
            PACKAGE_NAME = OfflinePackageName;
            ADS_ID = key;
            interstitialInited = true;

            // The listener is attached before cacheAd so that a failed load reaches the ten-second
            // retry.
            vmaxAdView = new VmaxAdView(act, key, VmaxAdView.UX_INTERSTITIAL);
            vmaxAdView.setAdListener(listener);
            vmaxAdView.cacheAd();
        }
    }

    private static void showInterstitialAds(){
        // If init never ran, there is no activity and nothing is shown.
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(vmaxAdView != null){
                    // Any state other than ready falls back to the offline screen.
                    if (vmaxAdView.getAdState().equals(VmaxAdView.AdState.STATE_AD_READY)) {
                        // The native shown callback fires before showAd is called.
                        onInterstitialShown();
                        vmaxAdView.showAd();
                    }else{
                        showOfflineInterstitial();
                    }
                }
            }
        });
    }

    public static void showOfflineInterstitial(){
        if(!isShowingOfflineAds) {
            Intent intent = new Intent(activity, OfflineAdsActivity.class);
            intent.putExtra("DRAWABLE", INTERSTITIAL_OFFLINE);
            intent.putExtra("PACKAGE", PACKAGE_NAME);
            activity.startActivity(intent);
            isShowingOfflineAds = true;
        }
    }

    static void openOtherApp(String appPackageName){
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static int DRAWABLE_OFFLINE_INTERSTITIAL_EN = 0;
    public static void setDataEN(int interstitialID){
        DRAWABLE_OFFLINE_INTERSTITIAL_EN = interstitialID;
    }

    /**
     * Both public show methods take the same path through showInterstitialAds.
     */
    public static void showInterstitial(){
        showInterstitialAds();
    }

    public static void showInterstitialMust(){
        showInterstitialAds();
    }

    public static boolean isInterstitialReady(){
        // Uses the same ready test as showInterstitialAds, so true means the next show displays
        // the online ad.
        if (vmaxAdView != null && vmaxAdView.getAdState().equals(VmaxAdView.AdState.STATE_AD_READY)) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Declared native, so these bodies come from a native library registered with the JVM.
     */
    public static native void onInterstitialShown();
    public static native void onInterstitialDismissed();
}
