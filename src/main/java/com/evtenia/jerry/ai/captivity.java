/*
 * Pose ids and animation curves for a captive: owns matches poses 30 and 31, chew is a sine
 * clipped to zero half the time, and sway is a slow sine. Non-finite or negative ages count as 0.
 */
package com.evtenia.jerry.ai;

public final class captivity {
    public static final int EATING = 30, IMPALED = 31, HEADLESS = 32, LAST = HEADLESS;
    private captivity() {}
    public static boolean owns(int pose) { return pose == EATING || pose == IMPALED; }
    public static float chew(float ageInTicks) { float tick = Float.isFinite(ageInTicks) ? Math.max(0.0F, ageInTicks) : 0.0F; return (float)Math.max(0.0D, Math.sin(tick * 0.55F)); }
    public static float sway(float ageInTicks) { float tick = Float.isFinite(ageInTicks) ? Math.max(0.0F, ageInTicks) : 0.0F; return (float)Math.sin(tick * 0.045F); }
}
