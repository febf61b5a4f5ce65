/*
 * Splits the count since phase five at 18,000: below it the phase is normal, and from there
 * revealTick counts up from 0.
 */
package com.evtenia.jerry.ai;

public final class suspense {
    public static final int NORMAL_TICKS = 18_000;

    private suspense() {}

    public static boolean normal(int ticksSincePhaseFive) {
        return ticksSincePhaseFive < NORMAL_TICKS;
    }

    public static int revealTick(int ticksSincePhaseFive) {
        return ticksSincePhaseFive - NORMAL_TICKS;
    }

}
