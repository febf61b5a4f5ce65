// Stand-in for Minecraft's Mth: the game's small math helpers, for running the mod without the game.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {
    }

    // sin
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    // cos
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    // sqrt
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    // floor(double)
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    // abs(float)
    public static float m_14154_(float value) {
        return Math.abs(value);
    }

    // clamp(int)
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    // clamp(float)
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    // clamp(double)
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    // wrapDegrees(float): into [-180, 180)
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    // wrapDegrees(double)
    public static double m_14175_(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    // degreesDifference: shortest signed turn from one angle to another
    public static float m_14118_(float from, float to) {
        return m_14177_(to - from);
    }

    // approach: moves current toward target by at most step
    public static float m_14121_(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
    }

    // approachDegrees: as approach, along the shorter way round
    public static float m_14148_(float current, float target, float step) {
        float difference = m_14118_(current, target);
        return m_14121_(current, current + difference, step);
    }

    // lerp(float)
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    // lerp(double)
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    // rotLerp: lerp along the shorter way round
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    // frac
    public static float m_14187_(float value) {
        return value - (float) Math.floor(value);
    }

    // square(float)
    public static float m_14207_(float value) {
        return value * value;
    }
}
