// Stand-in for the animation library's entry point: the relocated copy's one-time setup, for running the mod without the game.
package com.evtenia.jerry.internal.animation;

public final class GeckoLib {
    private static boolean initialized;

    private GeckoLib() {}

    // Setup for a relocated copy; later calls do nothing.
    public static synchronized void shadowInit() {
        if (initialized) return;
        initialized = true;
    }
}
