/*
 * Value type for a head pose in degrees that eases toward a clamped target. target wraps yaw,
 * limits pitch to ±35 and yaw to ±65, and rolls -10 when petted. approach blends exponentially at
 * rate SPRING and caps each step at 0.25 s, so a long pause cannot snap the head across.
 */
package com.evtenia.jerry.ai;

public record nodding(float pitch, float yaw, float roll) {
    static final float SPRING = 12F;
    static final float PITCH = 35F;
    static final float YAW = 65F;
    static final float ROLL = 10F;

    public static nodding target(float headPitch, float headYaw, boolean petted) {
        return new nodding(clamp(headPitch, -PITCH, PITCH), clamp(wrap(headYaw), -YAW, YAW), petted ? -ROLL : 0F);
    }

    public nodding watchful() {
        return new nodding(0F, clamp(yaw, -8F, 8F), roll);
    }

    public nodding approach(nodding target, float elapsedSeconds) {
        float dt = Math.max(0F, Math.min(0.25F, elapsedSeconds));
        // E.g. 0.05 s gives blend 1 - e^-0.6 ≈ 0.45, so the pose covers 45 % of the remaining gap.
        float blend = 1F - (float)Math.exp(-dt * SPRING);
        return new nodding(pitch + (target.pitch - pitch) * blend, yaw + (target.yaw - yaw) * blend, roll + (target.roll - roll) * blend);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, Float.isFinite(value) ? value : 0F));
    }

    private static float wrap(float degrees) {
        if (!Float.isFinite(degrees)) return 0F;
        // Maps into [-180, 180), e.g. 270 becomes (450 % 360 + 360) % 360 - 180 = -90.
        return ((degrees + 180F) % 360F + 360F) % 360F - 180F;
    }
}
