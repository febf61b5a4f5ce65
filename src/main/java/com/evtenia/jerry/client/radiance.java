/*
 * Fills the output volumes from the input ones, all sharing one cell layout. Callers write opacity
 * and sky, then call solve() to refill direct and sun together. illuminate() refills local on its
 * own and reads only opacity. Neighbors are read through cell(), which returns a caller-chosen
 * value for coordinates outside the grid.
 */
package com.evtenia.jerry.client;

import java.util.Arrays;

// A light volume of WIDTH x HEIGHT x WIDTH cells: opacity and skylight go in,
// filtered direct light, open sky and one dynamic point light come out.
final class radiance {

static final int WIDTH = 33, HEIGHT = 25;
static final float SLOPE_X = 0.65f, SLOPE_Z = -0.45f; // light direction (+y up)

final float[] opacity = new float[WIDTH * HEIGHT * WIDTH]; // 0 = open air .. 1 = solid
final float[] sky = new float[opacity.length];             // skylight reaching a cell head-on
final float[] direct = new float[opacity.length];          // filtered sunlight/moonlight
final float[] sun = new float[opacity.length];             // unobstructed sky (decides the highlight)
final float[] local = new float[opacity.length];           // dynamic point light

/**
 * x varies fastest, then z, then y: (1,0,0) is 1, (0,0,1) is 33 and (0,1,0) is 1089. Coordinates
 * are not range-checked here; cell() does that.
 */
static int index(int x, int y, int z) { return (y * WIDTH + z) * WIDTH + x; }

// Filtered direct light: walk each cell up along the light's slope until the
// ray leaves the volume, attenuating by the opacity it passes through. The
// sky value kept is the one at the last level the ray reached.
void solve() {
	// Each cell reads only opacity and sky, never direct or sun, so the loop order does not change
	// the result.
	for (int y = HEIGHT - 1; y >= 0; y--)
		for (int z = 0; z < WIDTH; z++)
			for (int x = 0; x < WIDTH; x++) {
				int i = index(x, y, z);
				float transmittance = 1f - opacity[i];
				float open = sky[i]; // unobstructed sky, and the highlight's occluder
				// Level y+k sits at x+0.65k, z-0.45k. From the corner x=0, z=0, the first step
				// already gives sz=-0.45, so the cell keeps its own transmittance and sky.
				for (int level = y + 1; level < HEIGHT; level++) {
					float sx = x + (level - y) * SLOPE_X;
					float sz = z + (level - y) * SLOPE_Z;
					if (sx < 0 || sz < 0 || sx > WIDTH - 1 || sz > WIDTH - 1) break;
					// Below 1e-3 the product stops shrinking but the walk goes on, so open still
					// follows the sky. Here neighbors outside the grid count as solid.
					if (transmittance > 1e-3f) transmittance *= 1f - sample(opacity, sx, level, sz, 1f);
					open = sample(sky, sx, level, sz, 0f);
				}
				// On the top level the loop never runs, so direct is (1 - opacity) * sky of the
				// cell itself.
				direct[i] = transmittance * open;
				sun[i] = open;
			}
}

// Dynamic point light, marched through the volume from the source to each
// cell within its radius. The falloff is a squared ramp that ends at the
// radius. A source inside a solid cell, or with no radius, lights nothing.
void illuminate(float px, float py, float pz, float near) {
	// Cleared first, so every early return leaves no light behind.
	Arrays.fill(local, 0f);
	// A source outside the grid reads as solid too, so it lights nothing.
	if (near <= 0f || cell(opacity, Math.round(px), Math.round(py), Math.round(pz), 1f) >= 1f) return;
	for (int y = Math.max(0, (int) (py - near)); y <= Math.min(HEIGHT - 1, py + near); y++)
		for (int z = Math.max(0, (int) (pz - near)); z <= Math.min(WIDTH - 1, pz + near); z++)
			for (int x = Math.max(0, (int) (px - near)); x <= Math.min(WIDTH - 1, px + near); x++) {
				int i = index(x, y, z);
				if (opacity[i] >= 1f) continue;
				float dx = x - px, dy = y - py, dz = z - pz, d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (d >= near) continue;
				// About two samples per unit of distance, e.g. d=3.2 gives 7. The last sample
				// (t=1) is the target cell itself.
				int steps = Math.max(1, (int) Math.ceil(d * 2f));
				float pass = 1f;
				for (int s = 1; s <= steps && pass > 1e-3f; s++) {
					float t = (float) s / steps;
					pass *= 1f - cell(opacity, Math.round(px + dx * t), Math.round(py + dy * t), Math.round(pz + dz * t), 1f);
				}
				// At d = near/2 the falloff is 0.5, giving a weight of 0.25.
				float falloff = 1f - d / near;
				local[i] = pass * falloff * falloff;
			}
}

// Bilinear in x/z at one level.
private float sample(float[] volume, float x, int y, float z, float beyond) {
	int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
	float fx = x - x0, fz = z - z0;
	float a = cell(volume, x0, y, z0, beyond), b = cell(volume, x0 + 1, y, z0, beyond);
	float c = cell(volume, x0, y, z0 + 1, beyond), d = cell(volume, x0 + 1, y, z0 + 1, beyond);
	// With fx=0.25 and fz=0 this is a + 0.25(b - a). On the grid's last column fx is 0, so the
	// out-of-range neighbor gets no weight.
	return (a + (b - a) * fx) * (1f - fz) + (c + (d - c) * fx) * fz;
}

private float cell(float[] volume, int x, int y, int z, float beyond) {
	return x < 0 || y < 0 || z < 0 || x >= WIDTH || y >= HEIGHT || z >= WIDTH ? beyond : volume[index(x, y, z)];
}

}
