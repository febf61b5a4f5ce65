/*
 * Holds eye offsets in the range -1 to 1 plus a convergence amount, and computes them for a
 * target, for idle glances and for the named directions. toward() turns a target's position
 * relative to the body into angles, then scales them into offsets. direction() classifies an
 * offset, using the previous result to avoid flicker near the edges.
 */
package com.evtenia.jerry.ai;

public record gaze(float horizontal, float vertical, float convergence) {
    public static final gaze CENTER = new gaze(0, 0, 0);

    public enum Direction { CENTER, LEFT, RIGHT, UP, DOWN }

    public gaze tracking() {
        // Upward gaze is suppressed while tracking.
        return new gaze(horizontal, Math.max(0, vertical), convergence);
    }

    /** Hysteretic direction classification: leaving center needs a larger offset than staying off-center. */
    public Direction direction(Direction current) {
        float horizontalSize = Math.abs(horizontal);
        float verticalSize = Math.abs(vertical);
        // Leaving center takes an offset of 0.28, but staying off-center only takes 0.18. So a
        // horizontal offset of -0.2 stays LEFT when already LEFT, but gives CENTER when starting
        // from CENTER.
        float entered = current == Direction.CENTER ? 0.28F : 0.18F;
        if (Math.max(horizontalSize, verticalSize) < entered) return Direction.CENTER;
        // Vertical wins only if it is at least 0.08 larger than horizontal, so near-diagonals
        // resolve to left or right.
        if (verticalSize > horizontalSize + 0.08F) return vertical < 0 ? Direction.UP : Direction.DOWN;
        return horizontal < 0 ? Direction.LEFT : Direction.RIGHT;
    }

    /** Eye offset toward a target relative to body yaw and head pitch, scaled by expression. */
    public static gaze toward(float bodyYaw, float pitch, double targetDx, double targetDy,
                              double targetDz, int expression) {
        double horizontalDistance = Math.sqrt(targetDx * targetDx + targetDz * targetDz);
        double distance = Math.sqrt(horizontalDistance * horizontalDistance + targetDy * targetDy);
        if (distance > 20) return CENTER;
        double yaw = Math.toDegrees(Math.atan2(-targetDx, targetDz)) - bodyYaw;
        // Wraps the angle into the range -180 to 180. A raw 190 becomes 370 % 360 = 10, then 10 -
        // 180 = -170.
        yaw = (yaw + 180) % 360;
        if (yaw < 0) yaw += 360;
        yaw -= 180;
        // Targets more than 100 degrees to either side are ignored.
        if (Math.abs(yaw) > 100) return CENTER;
        double targetPitch = Math.toDegrees(Math.atan2(targetDy,
                Math.max(0.05D, horizontalDistance))) + pitch;
        float range = switch (expression) { case 7 -> 1.15F; case 5, 6 -> 0.65F; case 4 -> 0.55F; default -> 1F; };
        // Full horizontal offset is reached at 48 degrees and full vertical at 40 degrees, so a
        // yaw of 24 gives -0.5. Convergence rises from 0 at distance 3 to 1 at distance 0.
        return new gaze(clamp(-yaw / 48) * range, clamp(-targetPitch / 40) * range,
                (float) Math.max(0, (3 - distance) / 3));
    }

    private static float clamp(double value) { return (float) Math.max(-1, Math.min(1, value)); }

    public gaze idleImpostor(float ageTicks, int seed, int expression, boolean lookingAtPlayer) {
        // Expressions 13 and above keep their gaze unchanged.
        if (expression >= 13) return this;
        // Each seed gets a cycle of 146 to 206 ticks and its own starting offset.
        int period = 146 + Math.floorMod(seed, 61);
        float movementTick = ageTicks + Math.floorMod(seed >>> 8, period);
        float phase = movementTick % period;
        // Smoothstep ramps up over phases 30 to 37 and back down over phases 52 to 62. A phase of
        // 33.5 gives 0.5.
        float shift = smooth((phase - 30) / 7)
                * (1 - smooth((phase - 52) / 10));
        // The side cycles through -1, 0 and 1 from one period to the next, so some cycles glance
        // only downward.
        float direction = Math.floorMod(((int) (movementTick / period)) + seed, 3) - 1;
        float expressionRange = expression == 7 || expression == 11 ||
                expression == 12 ? 1.15F : 0.75F;
        float horizontalRange = lookingAtPlayer ? 0.46F : 0.72F;
        float xOffset = direction * shift * horizontalRange * expressionRange;
        float yOffset = shift * 0.14F * expressionRange;
        return new gaze(clamp(horizontal + xOffset), clamp(vertical + yOffset), convergence);
    }

    private static float smooth(float value) {
        float time = Math.max(0, Math.min(1, value));
        return time * time * (3 - 2 * time);
    }
}
