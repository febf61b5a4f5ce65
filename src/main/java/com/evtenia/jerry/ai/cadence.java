/*
 * Tick thresholds for a timed sequence: the climax covers ticks 160 to 199, animations start at
 * 160 in the climax and at 60 otherwise, and climaxRemaining accepts 1 to 40 ticks.
 */
package com.evtenia.jerry.ai;

public final class cadence {
    public static final int TRANSFER = 40, WAKE = 60, RELEASE = 200,
        CLIMAX = 160,
        RECOVERY = 8;

    private cadence() {}
    public static boolean climax(int tick) { return tick >= CLIMAX && tick < RELEASE; }
    public static boolean climaxRemaining(int ticks) { return ticks > 0 && ticks <= TRANSFER; }
    public static int animationStart(int tick) { return climax(tick) ? CLIMAX : WAKE; }
}
