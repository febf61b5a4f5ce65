/*
 * Builds a petting pose from the animation tick: reach eases in over ticks 0 to 16 and out over
 * ticks 180 to 200. stroke is a sine with a 56-tick period that starts at tick 16 and is scaled by
 * reach.
 */
package com.evtenia.jerry.ai;

/**
 * Petting pose curves sampled from the animation tick, easing in and out smoothly.
 */
public final class petting {
	public static final int DURATION = 200;

	public record Pose(float upright, float reach, float stroke) {
		/**
		 * seated is simply reach; upright is always 0.
		 */
		public float seated() { return reach; }
	}

	private petting() {
	}

	public static Pose sample(float tick) {
		final float enter = smooth(tick / 16.0F);
		final float leave = 1.0F - smooth((tick - 180.0F) / 20.0F);
		final float upright = 0.0F;
		final float reach = enter * leave;
		final float stroke = (float) Math.sin(Math.max(0.0F, tick - 16.0F)
				* Math.PI / 28.0D) * reach;
		return new Pose(upright, reach, stroke);
	}

	private static float smooth(float value) {
		final float x = Math.max(0.0F, Math.min(1.0F, value));
		return x * x * (3.0F - 2.0F * x);
	}
}
