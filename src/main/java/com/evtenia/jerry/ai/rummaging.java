/*
 * Maps a frame number to three animation weights: how far inside the creature is, a hop bump while
 * entering and leaving, and a chewing oscillation during the middle frames.
 */
package com.evtenia.jerry.ai;

/** Shared timing for the enter, hop, chew, and leave cycle. */
public final class rummaging {
	public static final int POSE = 18;
	public static final int DURATION = 140;

	private rummaging() {}

	public record Motion(float inside, float hop, float chew) {}

	public static Motion at(float frame) {
		float enter = clamp(frame / 16f);
		// Leaving ramps from frame 122 to 140, so inside reaches 0 at DURATION; at frame 131 leave
		// is 0.5, inside 0.5 and hop about 0.28.
		float leave = clamp((frame - 122f) / 18f);

		float inside = smooth(enter) * (1f - smooth(leave));
		float hop = (float) (
				Math.sin(Math.PI * enter) * 0.18
						+ Math.sin(Math.PI * leave) * 0.28
		);
		float chew = frame > 20f && frame < DURATION - 20f
				? (float) (Math.sin((frame - 20f) * 0.65) * 0.5 + 0.5)
				: 0f;

		return new Motion(inside, hop, chew);
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	private static float smooth(float value) {
		return value * value * (3f - 2f * value);
	}
}
