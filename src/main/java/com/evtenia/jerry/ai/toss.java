/*
 * Samples a throwing pose from five keyframes by time, easing every joint angle between
 * neighbouring keys.
 */
package com.evtenia.jerry.ai;

public final class toss {
    public static final int RELEASE = 14;
    public record Pose(float arm, float elbow, float otherArm, float body) {}
    private static final float[][] KEYS = {
            {0, -5, -2, -5, -83}, {8, -110, -55, 35, -88}, {14, -5, 0, 50, -83},
            {20, 90, -8, 65, -77}, {34, 65, 0, 65, -83}
    };

    private toss() {}

    public static Pose sample(float tick) {
        // Time is clamped to 0..34, the last key; NaN or infinite ticks start from 0.
        float time = Float.isFinite(tick) ? Math.max(0.0F, Math.min(34.0F, tick)) : 0.0F;
        int index = 1;
        while (index < KEYS.length - 1 && time > KEYS[index][0]) index++;
        float[] a = KEYS[index - 1];
        float[] b = KEYS[index];
        float t = (time - a[0]) / (b[0] - a[0]);
        // smoothstep easing between keyframes
        t = t * t * (3.0F - 2.0F * t);
        return new Pose(mix(a[1], b[1], t), mix(a[2], b[2], t), mix(a[3], b[3], t), mix(a[4], b[4], t));
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
