/*
 * Runs a per-tick countdown for phases 3 to 5 and saves its state as two ints; ready is a separate
 * check against a stored deadline.
 */
package com.evtenia.jerry.ai;

import net.minecraft.nbt.CompoundTag;

/** Advances phases 3 to 5 once a clamped timer has run out and the caller is ready. */
public final class pacing {
    private int phase;
    private int elapsed;

    public boolean tick(int current, int seconds, boolean ready) {
        if (phase != current) { phase = current; elapsed = 0; }
        if (current < 3 || current >= 6) return false;
        // The delay is clamped to 30–1800 seconds at 20 ticks each, so 10 seconds waits 600 ticks
        // and 3600 waits 36,000, the same cap that load applies.
        int limit = Math.max(30, Math.min(1800, seconds)) * 20;
        elapsed = Math.min(limit, elapsed + 1);
        if (elapsed < limit || !ready) return false;
        phase = current + 1;
        elapsed = 0;
        return true;
    }

    /** Stores the due time, never later than now plus the delay, and reports whether it has passed. */
    static boolean ready(CompoundTag tag, String key, long now, int minimumDelay) {
        // A first call at now 100 with delay 40 stores 140 and returns false; a stored due time
        // later than now plus the delay is pulled back to it.
        long due = tag.m_128441_(key) ? Math.min(tag.m_128454_(key), now + minimumDelay) : now + minimumDelay;
        tag.m_128356_(key, due);
        return now >= due;
    }

    public int[] save() { return new int[] {phase, elapsed}; }
    public void load(int[] values) {
        if (values.length != 2) return;
        phase = Math.max(1, Math.min(6, values[0]));
        elapsed = Math.max(0, Math.min(36_000, values[1]));
    }
}
