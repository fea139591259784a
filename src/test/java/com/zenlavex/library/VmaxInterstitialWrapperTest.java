/*
 * Exercises the interstitial wrapper's static state under Robolectric. init caches an ad.
 * showInterstitial then either shows a ready ad, reporting shown and dismissed to the native side,
 * or starts OfflineAdsActivity with the image and package extras. The offline screen sets its
 * background, opens the store and closes. Native callbacks reach NativeCalls.calls through
 * ShadowVmaxInterstitialWrapper, so assertions on that list check what the game would receive.
 * VmaxAdView.setFill decides whether the next load fills, which selects between the ready, offline
 * and retry paths.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.vmax.android.ads.api.VmaxAdView;
import com.zenlavex.NativeCalls;
import com.zenlavex.library.libadmob.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVmaxInterstitialWrapper.class)
public class VmaxInterstitialWrapperTest {
    /**
     * The package given to init; the offline intent's PACKAGE extra and both store URIs are
     * checked against it.
     */
    private static final String OTHER_APP = "com.example.other";
    private Activity game;

    @Before
    public void setUp() {
        // The field is private, so it is cleared by reflection; with it null,
        // showBeforeInitShowsNothing sees a wrapper that was never inited.
        ReflectionHelpers.setStaticField(VmaxInterstitialWrapper.class, "activity", null);
        VmaxInterstitialWrapper.vmaxAdView = null;
        VmaxInterstitialWrapper.isShowingOfflineAds = false;
        // Zero means no English image was set, so OfflineAdsActivity keeps the DRAWABLE extra
        // unless a test calls setDataEN.
        VmaxInterstitialWrapper.DRAWABLE_OFFLINE_INTERSTITIAL_EN = 0;
        NativeCalls.calls.clear();
        // Loads fill by default; adErrorIsRetriedAfterTenSeconds turns filling off only around its
        // own init.
        VmaxAdView.setFill(true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // a pending retry then finds an ad and ends its chain
        VmaxAdView.setFill(true);
    }

    private void init() {
        VmaxInterstitialWrapper.init(game, "ad-spot", android.R.drawable.ic_dialog_alert, OTHER_APP);
    }

    /** Inits with an ad that is still loading: no error, so no retry timer outlives the test. */
    private void initNotReady() {
        init();
        // Replaces the filled view that init created, so the tests built on this helper take the
        // not-ready path.
        VmaxInterstitialWrapper.vmaxAdView = new VmaxAdView(game, "ad-spot", VmaxAdView.UX_INTERSTITIAL);
    }

    private OfflineAdsActivity openOfflineScreen() {
        initNotReady();
        VmaxInterstitialWrapper.showInterstitial();
        // The wrapper starts the offline screen from the game Activity, so its intent is taken
        // from there and used to build the screen with the same extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(OfflineAdsActivity.class, intent).setup().get();
    }

    @Test
    public void showBeforeInitShowsNothing() {
        assertFalse(VmaxInterstitialWrapper.isInterstitialReady());
        VmaxInterstitialWrapper.showInterstitial();

        // Without init there is no activity to start from, so nothing is started and the native
        // side hears nothing.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(NativeCalls.calls.isEmpty());
    }

    @Test
    public void initCachesAnAd() {
        init();

        assertTrue(VmaxInterstitialWrapper.interstitialInited);
        assertTrue(VmaxInterstitialWrapper.isInterstitialReady());
    }

    @Test
    public void readyAdIsShownThenDismissedAndCachedAgain() {
        init();

        VmaxInterstitialWrapper.showInterstitial();

        // A filling ad gives both callbacks, in this order, from one call and no offline screen;
        // it is ready again afterwards, so a new ad was cached after the dismissal.
        assertEquals(Arrays.asList("onInterstitialShown()", "onInterstitialDismissed()"), NativeCalls.calls);
        assertTrue(VmaxInterstitialWrapper.isInterstitialReady());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void adNotReadyOpensOneOfflineScreen() {
        initNotReady();
        assertFalse(VmaxInterstitialWrapper.isInterstitialReady());

        // The must variant takes the same offline path here; the intent carries init's drawable
        // and package as DRAWABLE and PACKAGE.
        VmaxInterstitialWrapper.showInterstitialMust();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OfflineAdsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(android.R.drawable.ic_dialog_alert, intent.getIntExtra("DRAWABLE", 0));
        assertEquals(OTHER_APP, intent.getStringExtra("PACKAGE"));

        ActivityController<OfflineAdsActivity> screen = Robolectric.buildActivity(OfflineAdsActivity.class, intent).setup();
        // While the screen lives, onCreate has set isShowingOfflineAds, so a second show starts
        // nothing.
        VmaxInterstitialWrapper.showInterstitial();
        assertNull(shadowOf(game).getNextStartedActivity());

        // onDestroy clears the flag, so the next show opens the screen again; the offline path
        // never calls the native side.
        screen.destroy();
        VmaxInterstitialWrapper.showInterstitial();
        assertEquals(OfflineAdsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NativeCalls.calls.isEmpty());
    }

    @Test
    public void adErrorIsRetriedAfterTenSeconds() throws InterruptedException {
        // The first load fails, and filling is restored at once, so only the retry can succeed.
        VmaxAdView.setFill(false);
        init();
        VmaxAdView failed = VmaxInterstitialWrapper.vmaxAdView;
        VmaxAdView.setFill(true);

        // The two sleeps bracket the delay: after 9 seconds the ad is still not ready, after 11 it
        // has been replaced by a new view that filled.
        Thread.sleep(9000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VmaxInterstitialWrapper.isInterstitialReady());

        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VmaxInterstitialWrapper.vmaxAdView != failed);
        assertTrue(VmaxInterstitialWrapper.isInterstitialReady());
    }

    @Test
    public void offlineScreenShowsTheImageOpensTheStoreAndCloses() {
        OfflineAdsActivity screen = openOfflineScreen();

        // getCreatedFromResId gives the resource the background was inflated from, here the
        // DRAWABLE extra.
        assertEquals(android.R.drawable.ic_dialog_alert,
                shadowOf(screen.findViewById(R.id.layout_root).getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.layout_root).performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Tapping the root passes the PACKAGE extra to openOtherApp, which first tries a market:
        // details URI.
        assertEquals(Uri.parse("market://details?id=" + OTHER_APP), store.getData());

        screen.findViewById(R.id.btnCloseAds).performClick();
        // The close button only finishes the screen; onDestroy then clears the showing flag.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storeFallsBackToTheWebPageWithoutAStoreApp() {
        OfflineAdsActivity screen = openOfflineScreen();
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + OTHER_APP);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checkActivities on, starting an intent that nothing resolves fails, and only the
        // web URI has a resolver, so the started intent proves the fallback.
        shadowOf(game.getApplication()).checkActivities(true);

        screen.findViewById(R.id.layout_root).performClick();

        assertEquals(web, shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void englishImageIsShownOnAnEnglishDevice() {
        // Robolectric's default locale is English, so this non-zero drawable replaces the DRAWABLE
        // extra.
        VmaxInterstitialWrapper.setDataEN(R.drawable.btn_close);

        OfflineAdsActivity screen = openOfflineScreen();

        assertEquals(R.drawable.btn_close,
                shadowOf(screen.findViewById(R.id.layout_root).getBackground()).getCreatedFromResId());
    }
}
