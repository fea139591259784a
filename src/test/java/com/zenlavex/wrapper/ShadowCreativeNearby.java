/*
 * Replaces CreativeNearby's static native callbacks under Robolectric, so a test can run the
 * wrapper without its C++ side and then check which callbacks fired, in what order and with what
 * arguments. Each callback is recorded as one string made of its name and its arguments in
 * parentheses, joined by ", ". For example, onMessageReceived("a", "hi") is recorded as
 * "onMessageReceived(a, hi)", and onServiceStarted() as "onServiceStarted()".
 */
package com.zenlavex.wrapper;

import static com.zenlavex.NativeCalls.received;

import com.zenlavex.NativeCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the game's C++ side: hands the wrapper's native callbacks to NativeCalls, which
 * records all but nativeLog; nativeLog is only printed, with NativeCalls.print set.
 */
@Implements(CreativeNearby.class)
public class ShadowCreativeNearby {

    /**
     * nativeLog never calls received, so enabling or disabling logging cannot change the recorded
     * sequence that a test compares against.
     */
    @Implementation
    protected static void nativeLog(String msg) {
        if (NativeCalls.print) {
            System.out.println("native nativeLog: " + msg);
        }
    }

    @Implementation
    protected static void onStartRoomResult(boolean success) {
        received("onStartRoomResult(" + success + ")");
    }

    @Implementation
    protected static void onAcceptingClient(String id) {
        received("onAcceptingClient(" + id + ")");
    }

    @Implementation
    protected static void onConnectingResult(boolean result) {
        received("onConnectingResult(" + result + ")");
    }

    @Implementation
    protected static void onMessageReceived(String id, String msg) {
        received("onMessageReceived(" + id + ", " + msg + ")");
    }

    @Implementation
    protected static void onServiceStarted() {
        received("onServiceStarted()");
    }

    @Implementation
    protected static void onServiceFailed(int errorCode) {
        received("onServiceFailed(" + errorCode + ")");
    }

    @Implementation
    protected static void onStartDiscoveryResult(boolean success) {
        received("onStartDiscoveryResult(" + success + ")");
    }

    @Implementation
    protected static void onDisconnected(int id) {
        received("onDisconnected(" + id + ")");
    }
}
