package com.zenlavex.library;

import static com.zenlavex.NativeCalls.received;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for the game's C++ side: hands the wrapper's native callbacks to NativeCalls. */
@Implements(VmaxInterstitialWrapper.class)
public class ShadowVmaxInterstitialWrapper {

    @Implementation
    protected static void onInterstitialShown() {
        received("onInterstitialShown()");
    }

    @Implementation
    protected static void onInterstitialDismissed() {
        received("onInterstitialDismissed()");
    }
}
