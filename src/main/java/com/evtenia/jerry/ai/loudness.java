/*
 * Computes the RMS level of 16-bit little-endian PCM and maps it onto a 0-to-1 meter spanning 60
 * dB.
 */
package com.evtenia.jerry.ai;

public final class loudness {
    private loudness() {}

    public static float rms(byte[] pcm, int length) {
        double total = 0.0;
        // Clearing the low bit drops a trailing odd byte, so every sample read has both of its
        // bytes.
        int bytes = Math.min(pcm.length, length) & ~1;
        for (int i = 0; i < bytes; i += 2) {
            int sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
            total += (double) sample * sample;
        }
        return bytes == 0 ? 0.0f : (float) (Math.sqrt(total / (bytes / 2)) / 32768.0);
    }

    public static float meter(float rms) {
        if (!Float.isFinite(rms) || rms <= 0.0f) return 0.0f;
        // E.g. rms 0.1 is -20 dB, which gives 40/60, about 0.67; anything at or below -60 dB
        // clamps to 0.
        return (float) Math.max(0.0, Math.min(1.0, (20.0 * Math.log10(rms) + 60.0) / 60.0));
    }
}
