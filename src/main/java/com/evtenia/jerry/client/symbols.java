/*
 * Computes time-driven scale, height, yaw and roll for a popping display, plus staggered per-index
 * wave strengths.
 */
package com.evtenia.jerry.client;

record symbols(float scale, float height, float yaw, float roll) {
	static symbols sample(float ageTicks) {
		// Scale eases over 7 ticks with overshoot: 0 at progress 0, about 1.064 at 0.75, exactly 1
		// at 1, then pulses by ±1.8%.
		float elapsed = Float.isFinite(ageTicks) ? Math.max(0.0F, ageTicks) : 0.0F;
		float progress = Math.min(1.0F, elapsed / 7.0F);
		float overshoot = progress - 1.0F;
		float popScale = 1.0F + 2.70158F * overshoot * overshoot * overshoot
				+ 1.70158F * overshoot * overshoot;
		float pulseScale = elapsed <= 7.0F ? 1.0F : 1.0F + 0.018F
				* (float) Math.sin((elapsed - 7.0F) * 0.28);
		return new symbols(
				Math.max(0.0F, popScale) * pulseScale,
				-0.12F * (1.0F - progress) + 0.025F * (float) Math.sin(elapsed * 0.24),
				-18.0F * (1.0F - progress) + 9.0F * (float) Math.sin(elapsed * 0.11),
				progress * 2.4F * (float) Math.sin(elapsed * 0.22)
						+ 8.0F * (1.0F - progress) * (float) Math.sin(progress * Math.PI));
	}

	/**
	 * Zero before 3 ticks; then repeats every 20 ticks, rising over 2.5 ticks from phase 2 +
	 * 4·index and fading out over phase 17 to 20.
	 */
	static float wave(float ageTicks, int index) {
		if (!Float.isFinite(ageTicks) || ageTicks < 3.0F) {
			return 0.0F;
		}
		float phase = (ageTicks - 3.0F) % 20.0F;
		return smooth((phase - 2.0F - index * 4) / 2.5F)
				* (1.0F - smooth((phase - 17.0F) / 3.0F));
	}

	private static float smooth(float value) {
		float progress = Math.max(0.0F, Math.min(1.0F, value));
		return progress * progress * (3.0F - 2.0F * progress);
	}
}
