package com.zenlavex.wrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the game's C++ side: receives the wrapper's native callbacks and records them (all
 * but nativeLog) in calls; with print set, prints each of them.
 */
@Implements(CreativeNearby.class)
public class ShadowCreativeNearby {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static boolean print = false;

    private static void received(String call) {
        calls.add(call);
        if (print) {
            System.out.println("native " + call);
        }
    }

    @Implementation
    protected static void nativeLog(String msg) {
        if (print) {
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
