package com.zenlavex.library;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Stands for the game's C++ side: receives the wrapper's native callbacks, records them and may print them. */
@Implements(VmaxInterstitialWrapper.class)
public class ShadowVmaxInterstitialWrapper {
    public static final List<String> calls = new ArrayList<>();
    public static boolean print = false;

    private static void received(String call) {
        calls.add(call);
        if (print) {
            System.out.println("native " + call);
        }
    }

    @Implementation
    protected static void onInterstitialShown() {
        received("onInterstitialShown()");
    }

    @Implementation
    protected static void onInterstitialDismissed() {
        received("onInterstitialDismissed()");
    }
}
