/*
 * Day arithmetic on world time, with 24,000 ticks a day and night from tick 13,000 to 23,000.
 */
package com.evtenia.jerry.ai;

public final class chapters {
    private chapters() {
    }

    public static long returnNight(long ultimatumTime) {
        // Rounds down to the start of the ultimatum's day: time 30,000 gives 24,000 + 61,000 =
        // 85,000.
        long day = Math.floorDiv(ultimatumTime, 24_000L);
        return day * 24_000L + 48_000L + 13_000L;
    }

    public static boolean night(long time) {
        long t = Math.floorMod(time, 24_000L);
        return t >= 13_000L && t < 23_000L;
    }

    public static boolean due(long time, long deadline, boolean ready, boolean present) {
        return ready && present && time >= deadline && night(time);
    }

    public static int evidence(int current, boolean genuine) {
        return Math.max(-3, Math.min(3, current + (genuine ? 1 : -1)));
    }
}
