/*
 * Curves are smoothstep ramps of the clamped pose age; face picks the eye state, and head blends
 * held angles by the sampled dip and roll.
 */
package com.evtenia.jerry.ai;

/**
 * Cuddle pose curves sampled by tick; only the impostor dips and rolls its head.
 */
public record cuddling(float rest, float headDip, float headRoll) {
    public static final int POSE = 22;
    public static final int DURATION = 260;
    public static final int WHITE_EYES = 180;

    public static cuddling sample(float age, boolean impostor) {
        float t = Float.isFinite(age) ? Math.max(0F, age) : 0F;
        // rest ramps in over the first 24 ticks and out from 232 to 260, e.g. age 12 gives
        // smooth(0.5) = 0.5; impact is full from 146 to 150 and settle rises from 180.
        float rest = smooth(t / 24F) * (1F - smooth((t - 232F) / 28F));
        float impact = smooth((t - 140F) / 6F) * (1F - smooth((t - 150F) / 8F));
        float settle = smooth((t - 180F) / 12F);
        float dip = impostor ? Math.max(impact, settle) * rest : 0F;
        return new cuddling(rest, dip, impostor ? 12F * rest * (1F - 0.65F * dip) : 0F);
    }

    public static int face(int age) {
        return age < WHITE_EYES ? 1 : 11;
    }

    public nodding head(nodding held) {
        float pitch = held.pitch(), yaw = held.yaw();
        float freed = 1F - headDip;
        // Held pitch and yaw are clamped, then pulled toward pitch 45 and yaw 0 as headDip reaches
        // 1.
        return new nodding(Math.max(-12F, Math.min(8F, pitch)) * freed + 45F * headDip,
                Math.max(-12F, Math.min(12F, yaw)) * freed, headRoll);
    }

    private static float smooth(float raw) {
        float x = Math.max(0F, Math.min(1F, raw));
        return x * x * (3F - 2F * x);
    }
}
