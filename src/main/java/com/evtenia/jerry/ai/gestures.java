/*
 * Defines the pose ids and tick marks of a scripted scene. Static helpers map a pose's age to a
 * clip name, a clip time and a blend weight, and give the extra body turn for the circle clip.
 */
package com.evtenia.jerry.ai;

/** Named scene poses, their timings and the circle clip's turn. */
public final class gestures {
    public static final int RETURN_RITUAL = 15;
    public static final int FEINT_RITUAL = 16;
    public static final int CONFRONTATION = 19;
    public static final int RETURN_TICKS = 240;
    public static final int KNEEL_FROM = 370;
    public static final int KNEEL_TO = 410;
    public static final int FLASH = 591;
    public static final int CONFRONTATION_TICKS = 598;
    public static final int PLEA = 548;
    public static final int CAGING_BLEND = 12;

    private gestures() {}

    public static boolean activePose(int pose) {
        return pose == RETURN_RITUAL || trapPose(pose);
    }

    public static boolean trapPose(int pose) {
        return pose == FEINT_RITUAL || pose == CONFRONTATION;
    }

    /** Extra yaw turn over the course of the circle clip. */
    public static float circleTurn(float age) {
        float turn = 0;
        // The turn holds at 47 until age 209, then eases to 0 by age 235 on a cubic curve. At age
        // 222, time is 0.5 and the turn is 47 * 0.875 = 41.125.
        if (age < 209) {
            turn = 47;
        } else if (age < 235) {
            float time = (age - 209) / 26;
            turn = 47 * (1 - time * time * time);
        }
        // From age 588, up to 36 more is added over 6 ticks with a cubic ease-out.
        if (age >= 588) {
            float time = Math.min(1, (age - 588) / 6);
            turn += 36 * (1 - (1 - time) * (1 - time) * (1 - time));
        }
        return turn;
    }

    public static float collapse(float poseAge) {
        return smooth(finite(poseAge) / 22);
    }

    public static FeintPose feint(float poseAge) {
        float clipAge = finite(poseAge);
        return single("stalker_idle", idleTime(clipAge));
    }

    /** Idles until the kneel, blends into the release clip, then holds it. */
    public static FeintPose confrontation(float poseAge) {
        float clipAge = finite(poseAge);
        if (clipAge < KNEEL_FROM) return feint(clipAge);
        if (clipAge < KNEEL_TO) {
            // The idle clip freezes on its age-370 frame while the release clip, held at tick 100,
            // fades in over 40 ticks.
            return new FeintPose("stalker_idle", idleTime(KNEEL_FROM), "stalker_release", 100,
                    smooth((clipAge - KNEEL_FROM) / 40));
        }
        return single("stalker_release", 100);
    }

    private static float idleTime(float clipAge) {
        float period = 38.333332F;
        // The clip plays at half speed, ping-ponging between 0 and the period. An age of 100 gives
        // 50, which reflects back to 76.67 - 50 = 26.67.
        float time = (clipAge * 0.5F) % (period * 2);
        return time <= period ? time : period * 2 - time;
    }

    private static FeintPose single(String clip, float time) {
        return new FeintPose(clip, time, clip, time, 0);
    }

    private static float finite(float value) {
        // NaN and infinite ages become 0, and negative ages are clamped to 0.
        return Float.isFinite(value) ? Math.max(0, value) : 0;
    }

    private static float smooth(float value) {
        float time = Math.max(0, Math.min(1, value));
        return time * time * (3 - 2 * time);
    }

    public record FeintPose(String clip, float tick, String nextClip, float nextTick,
                            float blend) {}
}
