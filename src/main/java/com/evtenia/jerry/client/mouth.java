/*
 * Animates a cat's mouth. opening interpolates a byte amplitude envelope at a speech clip's age.
 * pose turns an opening into a weighted rotation of jaw vertices around a pivot and axis sampled
 * per frame. Both data sets load from resources on first use, stay cached until clear, and any
 * invalid size or value becomes an IllegalStateException.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonParser;
import com.evtenia.jerry.internal.ProtectedResources;
import com.evtenia.jerry.sounds;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Cat mouth motion from speech envelopes and lower-jaw mesh data. */
public final class mouth {
	/**
	 * weights holds one 0..1 influence per mesh vertex. Each sample row holds a pivot in its first
	 * three floats and a rotation axis in its last three, at fps frames per second.
	 */
	private record Jaw(float[] weights, float[][] samples, float fps) {}

	private static final Map<String, Jaw> JAWS = new HashMap<>();

	/**
	 * Returns how far the mouth is open, from 0 to 1, for a speech clip at the given age in ticks.
	 */
	public static float opening(String clip, float clipAge) {
		if (clip == null || clip.isEmpty() || !Float.isFinite(clipAge) || clipAge < 0) return 0;
		if (envelopes == null) readEnvelopes();
		var speech = envelopes.get(sounds.name(clip));
		if (speech == null) return 0;
		// Ticks become samples at 20 ticks per second: with the required rate of 50, age 10 ticks
		// lands on sample 25.
		var position = clipAge * sampleRate / 20f;
		if (position >= speech.length - 1) return 0;
		var index = (int) position;
		var lower = speech[index] & 0xff;
		var upper = speech[index + 1] & 0xff;
		// Linear interpolation between neighbouring samples: values 100 and 200 at position 25.5
		// give 150 / 255, about 0.59.
		return (lower + (upper - lower) * (position - index)) / 255f;
	}

	/**
	 * Returns a transformation that rotates the lower-jaw vertices by the opening, or null when nothing moves.
	 */
	public static vertices pose(String clip, float clipAge, boolean loop, float opening) {
		if (!Float.isFinite(opening) || opening <= 0 || !Float.isFinite(clipAge)) return null;
		var jaw = JAWS.computeIfAbsent(clip, mouth::readJaw);
		// The next frame wraps to 0 when looping and stays on the last frame otherwise.
		var cursor = playback.cursor(clipAge, jaw.fps, jaw.samples.length, loop);
		var first = (int) cursor;
		var second = loop ? (first + 1) % jaw.samples.length : Math.min(first + 1, jaw.samples.length - 1);
		var interpolated = new double[6];
		for (var i = 0; i < 6; i++)
			interpolated[i] = jaw.samples[first][i]
				+ (jaw.samples[second][i] - jaw.samples[first][i]) * (cursor - first);
		// A zero-length axis cannot be normalised, so nothing is rotated.
		var length = Math.sqrt(interpolated[3] * interpolated[3] + interpolated[4] * interpolated[4]
			+ interpolated[5] * interpolated[5]);
		if (length < 0.00001) return null;
		var x = interpolated[3] / length;
		var y = interpolated[4] / length;
		var z = interpolated[5] / length;
		// A full opening rotates by 13 degrees, and openings above 1 are capped.
		var angle = Math.toRadians(13) * Math.min(1, opening);
		var cos = Math.cos(angle);
		var sin = Math.sin(angle);
		var minus = 1 - cos;
		// Row-major matrix for rotating by angle about the unit axis (x, y, z).
		var rotation = new double[] {
			cos + x * x * minus, x * y * minus - z * sin, x * z * minus + y * sin,
			y * x * minus + z * sin, cos + y * y * minus, y * z * minus - x * sin,
			z * x * minus - y * sin, z * y * minus + x * sin, cos + z * z * minus };
		// vertex holds a position and then a normal. The position turns about the pivot and the
		// normal about the origin. Each moves toward its rotated value by the vertex's weight, and
		// the normal is renormalised afterwards.
		return (index, vertex) -> {
			var weight = jaw.weights[index];
			if (weight == 0) return;
			for (var start = 0; start <= 3; start += 3) {
				var dx = vertex[start] - (start == 0 ? interpolated[0] : 0);
				var dy = vertex[start + 1] - (start == 0 ? interpolated[1] : 0);
				var dz = vertex[start + 2] - (start == 0 ? interpolated[2] : 0);
				vertex[start] += (float) ((rotation[0] * dx + rotation[1] * dy + rotation[2] * dz - dx) * weight);
				vertex[start + 1]
					+= (float) ((rotation[3] * dx + rotation[4] * dy + rotation[5] * dz - dy) * weight);
				vertex[start + 2]
					+= (float) ((rotation[6] * dx + rotation[7] * dy + rotation[8] * dz - dz) * weight);
			}
			var normal = Math.sqrt(vertex[3] * vertex[3] + vertex[4] * vertex[4] + vertex[5] * vertex[5]);
			if (normal > 0.00001)
				for (var i = 3; i < 6; i++) vertex[i] /= (float) normal;
		};
	}

	/**
	 * Loads the set's jaw data on first use. An index outside the fixed vertex count throws.
	 */
	static float weight(String set, int vertex) { return JAWS.computeIfAbsent(set, mouth::readJaw).weights[vertex]; }

	private static Jaw readJaw(String set) {
		try (var resource = resource("meshes/" + set + ".mouth.gz");
				var input = new DataInputStream(new BufferedInputStream(ProtectedResources.gzip(resource)))) {
			// Layout: magic number, vertex count, frame count and fps, then all weights, then all
			// frames.
			if (input.readInt() != 0x4a434d31) throw new IOException("Invalid cat jaw data");
			var count = input.readInt();
			var frames = input.readInt();
			var fps = input.readFloat();
			// The vertex count must match the mesh exactly, and frames are limited to 1..600.
			if (count != 23_528 || frames < 1 || frames > 600 || !Float.isFinite(fps) || fps <= 0)
				throw new IOException("Invalid cat jaw size");
			var weights = new float[count];
			for (var i = 0; i < count; i++) {
				weights[i] = input.readFloat();
				if (!Float.isFinite(weights[i]) || weights[i] < 0 || weights[i] > 1)
					throw new IOException("Invalid cat jaw weight");
			}
			var samples = new float[frames][6];
			for (var sample : samples)
				for (var i = 0; i < 6; i++) {
					sample[i] = input.readFloat();
					if (!Float.isFinite(sample[i])) throw new IOException("Invalid cat jaw pose");
				}
			return new Jaw(weights, samples, fps);
		} catch (IOException error) {
			// The unchecked exception passes out of computeIfAbsent without storing an entry, so a
			// later call retries.
			throw new IllegalStateException("Could not load cat jaw " + set, error);
		}
	}

	private static int sampleRate;
	private static Map<String, byte[]> envelopes;

	private static void readEnvelopes() {
		try (var reader
				= new InputStreamReader(resource("speech/cat.json"), StandardCharsets.UTF_8)) {
			var input = JsonParser.parseReader(reader).getAsJsonObject();
			sampleRate = input.get("rate").getAsInt();
			// Only rate 50 is accepted, which the tick conversion in opening relies on.
			if (sampleRate != 50) throw new IOException("Invalid cat speech sample rate");
			var loaded = new HashMap<String, byte[]>();
			for (var line : input.getAsJsonObject("lines").entrySet()) {
				var list = line.getValue().getAsJsonObject().getAsJsonArray("samples");
				var values = new byte[list.size()];
				if (values.length < 2 || values.length > 3_000) throw new IOException("Invalid cat speech length");
				for (var i = 0; i < values.length; i++) {
					var value = list.get(i).getAsInt();
					if (value < 0 || value > 255) throw new IOException("Invalid cat speech amplitude");
					values[i] = (byte) value;
				}
				loaded.put(line.getKey(), values);
			}
			// Assigned only after every line validates, so a failed load leaves envelopes null and
			// the next call retries.
			envelopes = Map.copyOf(loaded);
		} catch (IOException error) {
			throw new IllegalStateException("Could not load cat speech", error);
		}
	}

	public static void clear() {
		JAWS.clear();
		envelopes = null;
	}

	private static InputStream resource(String path) throws IOException {
		var input = ProtectedResources.resource(path);
		if (input == null) throw new IOException("Missing cat speech resource " + path);
		return input;
	}

	private mouth() {}
}
