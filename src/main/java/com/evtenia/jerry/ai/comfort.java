/*
 * Computes four settle weights from an animation tick: upright rises over 14 ticks and fades by
 * 92, spread and sprawl ease in later and fade by 80, and sway oscillates ±3 scaled by spread
 * until about tick 44.
 */
package com.evtenia.jerry.ai;

/**
 * Smoothed settle curves sampled by animation tick.
 */
public record comfort(float upright, float spread, float sprawl, float sway) {
	public static final int START = 28;
	public static final int DURATION = 92;

	/**
	 * Non-finite or negative ticks count as 0; tick 18 gives spread smooth(0.5) = 0.5.
	 */
	public static comfort sample(float tick) {
		float time = Float.isFinite(tick) ? Math.max(0F, tick) : 0F;
		float upright = smooth(time / 14F) * (1F - smooth((time - 80F) / 12F));
		float spread = smooth((time - 14F) / 8F) * (1F - smooth((time - 70F) / 10F));
		float sprawl = smooth((time - 44F) / 5F) * (1F - smooth((time - 70F) / 10F));
		float sway = (float) Math.sin((time - 22F) * 0.65F) * 3F * spread * (1F - smooth((time - 38F) / 6F));

		return new comfort(upright, spread, sprawl, sway);
	}

	private static float smooth(float value) {
		float t = Math.max(0F, Math.min(1F, value));

		return t * t * (3F - 2F * t);
	}
}
