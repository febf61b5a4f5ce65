/*
 * Bends a head pose toward a lowered look for DURATION ticks. At full weight, pitch reaches -48,
 * yaw keeps a quarter of its value and roll goes to zero.
 */
package com.evtenia.jerry.ai;

public final class unease {
    public static final int DURATION = 120;

    private unease() { }

    public static nodding apply(nodding gaze, float tick) {
        float weight = lowered(tick);
        return new nodding(
                gaze.pitch() * (1.0F - weight) - 48.0F * weight,
                gaze.yaw() * (1.0F - 0.75F * weight),
                gaze.roll() * (1.0F - weight));
    }

    public static float lowered(float tick) {
        if (!Float.isFinite(tick) || tick <= 0.0F || tick >= DURATION) return 0.0F;
        // The weight rises over ticks 0 to 20, holds at 1, then falls over ticks 80 to 120.
        // Example: tick 100 gives 1 × (1 − smooth(0.5)) = 0.5. Non-finite or out-of-range ticks
        // give 0, which leaves gaze unchanged.
        return smooth(tick / 20.0F) * (1.0F - smooth((tick - 80.0F) / 40.0F));
    }

    private static float smooth(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value)); return t * t * (3.0F - 2.0F * t);
    }
}
