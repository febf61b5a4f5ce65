/*
 * Computes pointing-pose blend weights from a scene pose and a tick count, then turns them into
 * bone rotations. Pose 10 stands up and reaches, while pose 11 only reaches. Both ease out between
 * ticks 48 and 60.
 */
package com.evtenia.jerry.ai;

public final class pointing {
    private pointing() {
    }

    public record Pose(float upright, float reach) {
        public float rotationX(String bone) {
            return switch (bone) {
                // Each angle scales with upright or reach, so the zero Pose from sample leaves
                // every bone at 0.
                case "body" -> -83.0F * upright;
                case "head", "rightarm" -> 83.0F * upright;
                case "leftarm" -> 83.0F * upright - (58.0F + 18.0F * upright) * reach;
                case "eblow" -> -12.0F * reach;
                case "tail" -> 65.0F * upright;
                default -> 0.0F;
            };
        }

        public float rotationZ(String bone) {
            return switch (bone) {
                case "leftarm" -> -5.0F * upright;
                case "rightarm" -> 5.0F * upright;
                case "leg1" -> -4.0F * upright;
                case "leg2" -> 4.0F * upright;
                default -> 0.0F;
            };
        }

        public float rootZ() {
            return -7.0F * upright;
        }
    }

    /**
     * Negative ticks and any other scene pose give the neutral pose.
     */
    public static Pose sample(int scenePose, float tick) {
        if (tick < 0.0F || scenePose != scouting.ORE_POINTING && scenePose != scouting.TREE_POINTING) {
            return new Pose(0.0F, 0.0F);
        }
        boolean stand = scenePose == scouting.ORE_POINTING;
        // leave is 1 up to tick 48 and falls to 0 by tick 60; at tick 54 it is 1 - smooth(0.5) =
        // 0.5.
        float leave = 1.0F - smooth((tick - 48.0F) / 12.0F);
        float upright = stand ? smooth(tick / 14.0F) * leave : 0.0F;
        // When standing, reach starts 8 ticks in, so at tick 7 upright is smooth(0.5) = 0.5 while
        // reach is still 0.
        float reach = smooth((tick - (stand ? 8 : 0)) / 10.0F) * leave;
        return new Pose(upright, reach);
    }

    /**
     * Clamps to 0..1 and applies x²(3 - 2x), giving 0.5 at 0.5 with flat ends.
     */
    private static float smooth(float value) {
        float x = Math.max(0.0F, Math.min(1.0F, value));
        return x * x * (3.0F - 2.0F * x);
    }
}
