/*
 * Lists recording devices and opens a 16-bit signed little-endian capture line, trying matching
 * mixers, sample rates and channel counts until one opens. names puts an empty entry for the
 * system default before every mixer that has target lines. open matches the saved choice by
 * case-insensitive substring and returns the line, its format and a display name.
 */
package com.evtenia.jerry.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class microphones {
	private microphones() {}

	public record Opened(TargetDataLine line, AudioFormat format, String name) {}

	private static final int[] RATES = {16000, 48000, 44100, 32000};

	public static List<String> names() {
		List<String> names = new ArrayList<>();
		// The empty first entry stands for the system default, which open treats as a blank
		// request.
		names.add("");
		for (var info : AudioSystem.getMixerInfo()) {
			var mixer = AudioSystem.getMixer(info);
			if (mixer.getTargetLineInfo().length > 0) {
				names.add(info.getName());
			}
		}
		return names;
	}

	public static Opened open(String selected) throws LineUnavailableException {
		List<Mixer.Info> choices = new ArrayList<>();
		String requested = selected == null ? "" : selected;
		// A null choice means the AudioSystem default line and is tried only when no device is
		// named.
		if (requested.isBlank()) choices.add(null);
		for (var info : AudioSystem.getMixerInfo()) {
			if (requested.isBlank() || info.getName().toLowerCase(Locale.ROOT).contains(requested.toLowerCase(Locale.ROOT))) choices.add(info);
		}
		// Default device and exact name matches are tried first
		choices.sort(Comparator.comparingInt(info -> info == null || info.getName().equalsIgnoreCase(requested) ? 0 : 1));
		for (var info : choices) {
			// Rates are tried in the listed order, mono before stereo, and the first format that
			// opens is returned.
			for (int rate : RATES) {
				for (int channels : new int[] {1, 2}) {
					var format = new AudioFormat(rate, 16, channels, true, false);
					var dataLine = new DataLine.Info(TargetDataLine.class, format);
					TargetDataLine line = null;
					try {
						if (info == null) {
							if (!AudioSystem.isLineSupported(dataLine)) continue;
							line = (TargetDataLine) AudioSystem.getLine(dataLine);
						} else {
							var mixer = AudioSystem.getMixer(info);
							if (!mixer.isLineSupported(dataLine)) continue;
							line = (TargetDataLine) mixer.getLine(dataLine);
						}
						// The buffer holds 200 ms, since rate * channels * 2 bytes per second
						// divided by 5; for example 16000 * 1 * 2 / 5 = 6400 bytes.
						line.open(format, rate * channels * 2 / 5);
						return new Opened(line, format, info == null ? "System default" : info.getName());
					} catch (LineUnavailableException | IllegalArgumentException | SecurityException exception) {
						// A failed attempt closes any line it obtained and moves on to the next
						// format or device.
						if (line != null) line.close();
					}
				}
			}
		}
		throw new LineUnavailableException(requested.isBlank() ? "No recording device could be opened" : "Selected recording device could not be opened");
	}
}
