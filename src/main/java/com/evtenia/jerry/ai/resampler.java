/*
 * Downmixes 16-bit little-endian PCM to mono and downsamples it to 16 kHz by averaging the input
 * frames that fall into each output sample; phase, samples and total carry over between convert
 * calls, so a stream can be fed in chunks split on frame boundaries.
 */
package com.evtenia.jerry.ai;

import java.io.ByteArrayOutputStream;

/** Converts 16-bit little-endian PCM into 16 kHz mono PCM by averaging samples. */
public final class resampler {
	private final int rate;
	private final int channels;
	private int phase;
	private int samples;
	private long total;

	public resampler(int rate, int channels) {
		if (rate < 16_000 || rate > 192_000 || channels < 1 || channels > 2)
			throw new IllegalArgumentException("Unsupported PCM format");
		this.rate = rate;
		this.channels = channels;
	}

	public byte[] convert(byte[] input, int length) {
		if (length < 0 || length > input.length || length % (channels * 2) != 0)
			throw new IllegalArgumentException("Incomplete PCM frame");
		var output = new ByteArrayOutputStream(length);
		for (var frame = 0; frame < length; frame += channels * 2) {
			var value = 0;
			for (var channel = 0; channel < channels; channel++) {
				var offset = frame + channel * 2;
				value += (short)((input[offset] & 0xff) | input[offset + 1] << 8);
			}
			total += value / channels;
			samples++;
			// At 48000 Hz the phase reaches 48000 on every third frame, so three frames average
			// into one sample; at 44100 Hz it passes after three frames and keeps 3900.
			phase += 16_000;
			if (phase >= rate) {
				var sample = (int)(total / samples);
				output.write(sample & 0xff);
				output.write((sample >> 8) & 0xff);
				total = 0;
				samples = 0;
				phase -= rate;
			}
		}
		return output.toByteArray();
	}
}
