/*
 * Scales a maximum hearing range by volume, with a floor of 2 and a 0.45 factor when obstructed.
 */
package com.evtenia.jerry.ai;

/** Hearing range of a sound at a given volume. */
public final class earshot {
    private earshot() {}
    /**
     * Maximum 16 at volume 0.5 gives 8, or 3.6 when obstructed. Volume 0.05 gives the floor of 2.0
     * unless the maximum is smaller. Non-finite or non-positive volume gives 0.
     */
    public static double range(double maximum, float volume, boolean obstructed) {
        if (!Float.isFinite(volume) || volume <= 0f) return 0.0;
        double radius = Math.min(maximum, Math.max(2.0, maximum * Math.min(1f, volume)));
        return obstructed ? radius * 0.45 : radius;
    }
}
