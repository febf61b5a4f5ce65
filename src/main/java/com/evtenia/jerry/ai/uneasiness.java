/*
 * Counts in-game days elapsed, at 24,000 world-time units per day, and maps them onto a repeating
 * three-day cycle.
 */
package com.evtenia.jerry.ai;

public final class uneasiness {
    private long lastDay;
    private long days;
    private boolean started;

    public int advance(long worldTime) {
        long today = Math.floorDiv(worldTime, 24_000L);
        // The first call only records the day, and moving back in time adds nothing, so days never
        // decreases. Example: lastDay 4 and time 130,000 give today 5, adding one day.
        if (started && today > lastDay) days += today - lastDay;
        started = true; lastDay = today;
        return day();
    }

    public int day() { return (int) (days % 3L) + 1; }
    public long cycle() { return days / 3L; }
    public long[] save() { return new long[] { started ? 1L : 0L, lastDay, days }; }
    public void load(long[] state) {
        // Arrays whose length is not 3 are ignored, and a negative day count is raised to 0.
        if (state.length != 3) return;
        started = state[0] != 0L; lastDay = state[1]; days = Math.max(0L, state[2]);
    }
}
