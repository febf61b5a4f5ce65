/*
 * Converts an entity age in ticks into an animation frame for a clip captured at a given frame
 * rate.
 */
package com.evtenia.jerry.client;

final class playback {
    private playback() {
    }

    static float cursor(float ageTicks, float capturedFps, int frames,
                        boolean loops) {
        // Ticks become seconds at 20 per second. Age 30 at 12 fps is frame 18, which wraps to 8 of
        // 10 frames or clamps to 9.
        float frame = Math.max(0F, ageTicks * capturedFps / 20F);
        return loops ? frame % frames : Math.min(frame, frames - 1F);
    }
}
