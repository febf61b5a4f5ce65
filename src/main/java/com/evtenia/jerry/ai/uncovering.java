/*
 * Timeline helpers for a tick-driven scene: a glow level and an animation clip name, both
 * switching at DARK_START.
 */
package com.evtenia.jerry.ai;

public final class uncovering {
    public static final int VOICE_START = 300;
    public static final int DARK_START = 400;
    public static final int END = 650;

    private uncovering() { }

    // Fades out over the 30 ticks before DARK_START.
    public static float glow(int tick) {
        if (tick < 0) return 0.0F;
        // Glow stays 1 through tick 370 and then falls linearly. Tick 385 gives 0.5, and tick 400
        // onward gives 0.
        return Math.max(0.0F, Math.min(1.0F, (DARK_START - tick) / 30.0F));
    }

    public static String clip(int tick) {
        return tick < DARK_START ? "stalker_ritual" : "stalker_idle";
    }
}
