/*
 * Computes the impostor's shore-rest lean from a rest frame (0..120, -1 when no rest runs): weight
 * eases in over the first 16 frames and stays at 1, and breathing adds a slow ±2 degree swell to
 * the torso, scaled by weight. Inactive or non-finite frames give weight 0 and no breathing.
 */
package com.evtenia.jerry.ai;

/**
 * Shore-rest lean curves sampled by rest frame.
 */
public record reclining(float weight, float breathing) {
	/** Length of a shore rest, as in respite; frames past it hold the settled pose. */
	private static final int DURATION = 120;

	public static reclining sample(float frame) {
		if (!Float.isFinite(frame) || frame < 0F) return new reclining(0F, 0F);
		float tick = Math.min(DURATION, frame);
		float weight = smooth(tick / 16F);
		// One breath about every 40 frames (two seconds), starting once the lean has settled.
		float breathing = (float) Math.sin((tick - 16F) * (Math.PI * 2.0 / 40.0)) * 2F
				* weight * smooth((tick - 12F) / 8F);

		return new reclining(weight, breathing);
	}

	private static float smooth(float value) {
		float t = Math.max(0F, Math.min(1F, value));

		return t * t * (3F - 2F * t);
	}
}
