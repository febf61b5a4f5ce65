/*
 * Maps a synchronised tick to the clip, or blend of two clips, to show. Nothing shows before tick
 * 60, stalker_ritual plays from 60, and stalker_invocation plays from 160. From tick 200 the last
 * invocation frame (40) blends into the movement clip over 8 ticks.
 */
package com.evtenia.jerry.client;

public final class ceremony {
    private ceremony() {}

    public static Frame sample(int synchronizedTick, float frame, String movementClip, float movementTime) {
        // The frame may run ahead of the tick but never behind it, and a non-finite value falls
        // back to the tick.
        float time = Float.isFinite(frame) ? Math.max(synchronizedTick, frame) : synchronizedTick;
        float motion = Float.isFinite(movementTime) ? Math.max(0.0F, movementTime) : 0.0F;
        if (synchronizedTick < 60) return null;
        // The range is chosen by tick while time is clamped, so a frame that runs ahead can't pass
        // the range end.
        if (synchronizedTick < 160) return single("stalker_ritual", Math.min(time, 160.0F) - 60.0F);
        if (synchronizedTick < 200) return single("stalker_invocation", Math.min(time, 200.0F) - 160.0F);
        // After the invocation, blend from its last frame into the movement clip.
        float blend = recovery(time);
        if (blend >= 1.0F) return single(movementClip, motion);
        return new Frame("stalker_invocation", 40.0F, movementClip, motion, blend);
    }

    public static float recovery(float frame) {
        // For example, frame 204 gives (204−200)/8 = 0.5.
        return Math.max(0.0F, Math.min(1.0F, (frame - 200.0F) / 8.0F));
    }

    private static Frame single(String clip, float tick) {
        return new Frame(clip, tick, clip, tick, 0.0F);
    }

    public record Frame(String clip, float tick, String nextClip, float nextTick, float blend) {}
}
