/*
 * Tilts the weighted head vertices of the inspection mesh downward toward a target point during a
 * fixed tick window. toward samples a stored per-frame position and horizontal vector, turns the
 * target's pitch into a clamped angle scaled by influence, and returns an Adjustment whose apply
 * is then called once per vertex index. The weights and frames come from Data, read once on first
 * use and shared by reference with every Adjustment.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.internal.ProtectedResources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Per-vertex pitch correction of the 23,528-vertex inspection head toward a target point. */
public final class snarling {
	private snarling() {
	}

	/**
	 * Returns null whenever no tilt applies: outside the tick window, a non-finite target, a
	 * target almost straight above or below, a target on the wrong side, or a negligible angle.
	 */
	public static Adjustment toward(float ticks, double targetX, double targetY, double targetZ) {
		float influence = influence(ticks);
		if (influence == 0.0F || !Double.isFinite(targetX) || !Double.isFinite(targetY) || !Double.isFinite(targetZ)) {
			return null;
		}
		Data data = Data.INSTANCE;
		// Ticks are scaled by fps / 20, so with fps 4 tick 700 reads frame 140 and tick 700.5
		// blends 10% toward frame 141; past the last frame the final one is held.
		float cursor = Math.min(data.samples.length - 1, ticks * data.fps / 20.0F);
		int current = (int) cursor;
		int next = Math.min(current + 1, data.samples.length - 1);
		float blend = cursor - current;
		float[] sample = new float[6];
		for (int i = 0; i < sample.length; i++) {
			sample[i] = data.samples[current][i] + (data.samples[next][i] - data.samples[current][i]) * blend;
		}
		double dx = targetX - sample[0];
		double dy = targetY - sample[1];
		double dz = targetZ - sample[2];
		double horizontal = Math.hypot(dx, dz);
		// The dot product with (sample[3], sample[5]) rejects targets that are not on the positive
		// side of that horizontal vector.
		if (horizontal < 0.1 || dx * sample[3] + dz * sample[5] <= 0.0) {
			return null;
		}
		double targetPitch = Math.atan2(dy, horizontal);
		// Only downward tilts survive: the difference from REFERENCE_PITCH is clamped to [-36°,
		// 0], so a target above the reference gives 0 and returns null below.
		double angle = Math.max(-MAX_CORRECTION, Math.min(0.0, targetPitch - REFERENCE_PITCH)) * influence;
		if (Math.abs(angle) < 1.0E-6) {
			return null;
		}
		double rightLength = Math.hypot(sample[3], sample[5]);
		if (rightLength < 1.0E-4) {
			return null;
		}
		return new Adjustment(data.weights, sample[0], sample[1], sample[2], -sample[5] / rightLength, sample[3] / rightLength, angle);
	}

	/**
	 * Zero for non-finite ticks and outside the open interval (620, 820); otherwise a smoothstep
	 * over a 20-tick ramp at each end, so 630 gives ramp 0.5 and influence 0.5, and 700 gives 1.
	 */
	static float influence(float ticks) {
		if (!Float.isFinite(ticks) || ticks <= 620.0F || ticks >= 820.0F) {
			return 0.0F;
		}
		float ramp = Math.min(1.0F, Math.min((ticks - 620.0F) / 20.0F, (820.0F - ticks) / 20.0F));
		return ramp * ramp * (3.0F - 2.0F * ramp);
	}

	static float weight(int index) {
		return Data.INSTANCE.weights[index];
	}

	private static final double REFERENCE_PITCH = Math.toRadians(-3.6141213517885973);
	private static final double MAX_CORRECTION = Math.toRadians(36.0);

	/**
	 * Holds the axis-angle rotation matrix about the horizontal axis through (px, py, pz); yy is
	 * just c because the axis has no y part.
	 */
	public static final class Adjustment implements vertices {
		private final float[] weights;
		private final double px;
		private final double py;
		private final double pz;
		private final double xx;
		private final double xy;
		private final double xz;
		private final double yx;
		private final double yy;
		private final double yz;
		private final double zx;
		private final double zy;
		private final double zz;
		private final double angle;

		private Adjustment(float[] weights, double px, double py, double pz, double rightX, double rightZ, double angle) {
			this.weights = weights;
			this.px = px;
			this.py = py;
			this.pz = pz;
			this.angle = angle;
			double c = Math.cos(angle);
			double s = Math.sin(angle);
			double t = 1.0 - c;
			xx = c + rightX * rightX * t;
			xy = -rightZ * s;
			xz = rightX * rightZ * t;
			yx = rightZ * s;
			yy = c;
			yz = -rightX * s;
			zx = xz;
			zy = rightX * s;
			zz = c + rightZ * rightZ * t;
		}

		double angleDegrees() {
			return Math.toDegrees(angle);
		}
		/**
		 * The vertex array holds position in 0..2 and normal in 3..5. Each vertex moves a weight
		 * fraction of the way toward its fully rotated place, so weight 1 rotates fully and 0
		 * returns early. The normal gets the same blend and is renormalised, left unchanged when
		 * it shrinks to nearly zero.
		 */
		@Override
		public void apply(int index, float[] vertex) {
			float weight = weights[index];
			if (weight == 0.0F) {
				return;
			}
			double x = vertex[0] - px;
			double y = vertex[1] - py;
			double z = vertex[2] - pz;
			vertex[0] += (float) ((xx * x + xy * y + xz * z - x) * weight);
			vertex[1] += (float) ((yx * x + yy * y + yz * z - y) * weight);
			vertex[2] += (float) ((zx * x + zy * y + zz * z - z) * weight);
			x = vertex[3];
			y = vertex[4];
			z = vertex[5];
			double nx = x + (xx * x + xy * y + xz * z - x) * weight;
			double ny = y + (yx * x + yy * y + yz * z - y) * weight;
			double nz = z + (zx * x + zy * y + zz * z - z) * weight;
			double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length > 1.0E-5) {
				vertex[3] = (float) (nx / length);
				vertex[4] = (float) (ny / length);
				vertex[5] = (float) (nz / length);
			}
		}
	}

	/**
	 * Loaded on first use of INSTANCE; a failed load throws during class initialisation, so that
	 * access and every later use of Data fail.
	 */
	private static final class Data {
		static final Data INSTANCE = read();
		final float[] weights;
		final float[][] samples;
		final float fps;

		Data(float[] weights, float[][] samples, float fps) {
			this.weights = weights;
			this.samples = samples;
			this.fps = fps;
		}

		private static Data read() {
			try (InputStream stream = ProtectedResources.resource("/assets/jerry/meshes/cat_inspect.head.gz")) {
				if (stream == null) {
					throw new IOException("Missing cat head weights");
				}
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(ProtectedResources.gzip(stream)))) {
					// The stream must carry the magic number, then exactly 23,528 vertices, 245
					// frames of 6 components and 4 fps; weights must lie in [0, 1] and every
					// sample must be finite.
					if (in.readInt() != 0x4A484431) {
						throw new IOException("Invalid cat head data");
					}
					int vertices = in.readInt();
					int frames = in.readInt();
					int components = in.readInt();
					float fps = in.readFloat();
					if (vertices != 23_528 || frames != 245 || components != 6 || fps != 4.0F) {
						throw new IOException("Cat head data does not match the inspection mesh");
					}
					float[] weights = new float[vertices];
					for (int i = 0; i < vertices; i++) {
						weights[i] = in.readFloat();
						if (!Float.isFinite(weights[i]) || weights[i] < 0 || weights[i] > 1) {
							throw new IOException("Invalid cat head weight");
						}
					}
					float[][] samples = new float[frames][components];
					for (float[] frame : samples) {
						for (int i = 0; i < components; i++) {
							frame[i] = in.readFloat();
							if (!Float.isFinite(frame[i])) {
								throw new IOException("Invalid cat head sample");
							}
						}
					}
					return new Data(weights, samples, fps);
				}
			} catch (IOException exception) {
				throw new IllegalStateException("Could not load inspection head pose", exception);
			}
		}
	}
}
