/*
 * Measures one chunk of 16-bit little-endian PCM before any gain is applied: process returns its
 * RMS level (0..1, through loudness.rms) and keeps the chunk's absolute peak, which peak then
 * reports. streaming uses the level as the frame's input level and aims its gain at the peak.
 */
package com.evtenia.jerry.ai;

/** Level and peak of the last audio chunk. */
public final class signal {
    /** Absolute peak of the last chunk, 0..1; 0 before any chunk or for an empty one. */
    private float peak;

    /**
     * Reads at most length bytes (a trailing odd byte is dropped) and returns their RMS level.
     * A full-scale sample of -32768 gives a peak of exactly 1.
     */
    public float process(byte[] pcm, int length) {
        int bytes = Math.max(0, Math.min(pcm.length, length)) & ~1;
        int highest = 0;
        for (int i = 0; i < bytes; i += 2) {
            int sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
            highest = Math.max(highest, Math.abs(sample));
        }
        peak = highest / 32768.0F;
        return loudness.rms(pcm, bytes);
    }

    public float peak() {
        return peak;
    }
}
