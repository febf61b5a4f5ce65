/*
 * Turns one animation frame into per-bone rotations and a root offset for the perch pose, using
 * two weights. rest eases in over the first 12 ticks and is faded out by rise, and rise eases from
 * 0 to 1 between RISE_AT and UPRIGHT_AT. Callers sample once and then read rotations by bone name;
 * unknown bones get 0.
 */
package com.evtenia.jerry.ai;

/**
 * Perch pose curves sampled from a continuous animation tick.
 *
 * <p>The dog settles into a rest pose, rises upright between {@code RISE_AT} and
 * {@code UPRIGHT_AT}, turns its eyes white at {@code WHITE_EYES} and tilts its head from
 * {@code TILT_AT}.</p>
 */
public record perching(float rest, float rise, boolean whiteEyes, float headTilt) {
	/** Pose code of this animation. */
	public static final int POSE = 23;
	public static final int RISE_AT = 80;
	public static final int UPRIGHT_AT = RISE_AT + 20;
	public static final int WHITE_EYES = 180;
	public static final int TILT_AT = 190;
	public static final int DURATION = 224;

	public static perching sample(final float frame) {
		// Negative or non-finite frames are treated as tick 0.
		final float tick = Float.isFinite(frame) ? Math.max(0.0f, frame) : 0.0f;
		final float rise = smooth((tick - RISE_AT) / (UPRIGHT_AT - RISE_AT));
		// At tick 90 rise is smooth(0.5) = 0.5 and rest is 1 * (1 - 0.5) = 0.5; the tilt reaches
		// its full -12 degrees at tick 204.
		return new perching(smooth(tick / 12.0f) * (1.0f - rise),
				rise, tick >= WHITE_EYES,
				-12.0f * smooth((tick - TILT_AT) / 14.0f));
	}

	public float rotationX(final String bone) {
		return switch (bone) {
			case "body" -> -83.0f * rise;
			case "head" -> 10.0f * rest + 77.0f * rise;
			case "leftarm", "rightarm" -> -80.0f * rest + 65.0f * rise;
			case "leg1", "leg2" -> -85.0f * rest - 83.0f * rise;
			case "tail" -> 80.0f * rise;
			default -> 0.0f;
		};
	}

	public float rotationY(final String bone) {
		return bone.equals("tail") ? -35.0f * rest : 0.0f;
	}

	public float rotationZ(final String bone) {
		return switch (bone) {
			case "leftarm" -> -18.0f * rise;
			case "rightarm" -> 18.0f * rise;
			case "leg1" -> -10.0f * rest - 28.0f * rise;
			case "leg2" -> 10.0f * rest + 28.0f * rise;
			default -> 0.0f;
		};
	}

	public float rootY() {
		return -4.0f * rest - 6.0f * rise;
	}

	/** Head pose from the clamped gaze, offset by the perch pitch and using the perch tilt. */
	public nodding head(final nodding gaze) {
		// The gaze pitch is clamped to plus or minus 12 and the yaw to plus or minus 18, so a wild
		// gaze cannot bend the perched head far.
		return new nodding(10.0f * rest - 6.0f * rise
				+ clamp(gaze.pitch(), -12.0f, 12.0f),
				clamp(gaze.yaw(), -18.0f, 18.0f), headTilt);
	}

	private static float clamp(final float value, final float min, final float max) {
		return Math.max(min, Math.min(max, Float.isFinite(value) ? value : 0.0f));
	}

	/**
	 * Smoothstep 3t² - 2t³ on t clamped to 0..1, giving 0, 0.5 and 1 at t = 0, 0.5 and 1.
	 */
	private static float smooth(final float value) {
		final float t = clamp(value, 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}
}
