/*
 * Computes the pose for a 120-tick sequence from its age. The pickles flag picks one of two
 * mirrored tracks that share the same smoothstep ramps.
 */
package com.evtenia.jerry.ai;

public final class footing {

    public static final int DURATION = 120;

    private footing() {}

    public record Pose(float x, float y, float z, float yaw, float reach,
        float pull, float settle, float strain) {}

    public static Pose sample(float age, boolean pickles) {
        // NaN or infinite ages become 0 and the rest clamp to 0..DURATION, so age 200 samples the
        // same as 120.
        float time = Float.isFinite(age)
            ? Math.max(0f, Math.min((float) DURATION, age))
            : 0f;

        float near = ease(time, 14f, 34f);
        float crawl = ease(time, 42f, 96f);
        float collapse = ease(time, 88f, DURATION);
        float separation = ease(time, 70f, DURATION);
        // Sways only once near has ramped in, and fades out as collapse reaches 1.
        float trailing = (float) Math.sin(time * 0.28f)
            * near * (1f - collapse);

        if (pickles) {
            return new Pose(
                0.5f - 0.65f * separation,
                1f,
                0.40f + 0.32f * crawl - 0.22f * collapse,
                180f - 90f * collapse,
                near,
                crawl,
                collapse,
                trailing);
        }
        return new Pose(
            0.5f + 0.65f * separation,
            crawl,
            -0.18f + 0.60f * crawl + 0.08f * collapse,
            90f * collapse,
            near,
            crawl,
            collapse,
            trailing);
    }

    /**
     * Smoothstep over begin..finish: age 24 in the window 14..34 gives phase 0.5 and result 0.5.
     * Outside the window it holds at 0 or 1.
     */
    private static float ease(float age, float begin, float finish) {
        float phase = Math.max(0f,
            Math.min(1f, (age - begin) / (finish - begin)));
        return phase * phase * (3f - 2f * phase);
    }
}
