package com.zenlavex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's C++ side, as the wrappers' shadows stand for it: records each native callback and, with print set, prints it. */
public final class NativeCalls {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static boolean print = false;

    private NativeCalls() {
    }

    public static void received(String call) {
        calls.add(call);
        if (print) {
            System.out.println("native " + call);
        }
    }
}
