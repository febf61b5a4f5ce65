/*
 * Stores a grid of open and blocked cells, fills a light value per cell from one point source,
 * then reads it back smoothly. solve must run after blocked is set and before at is queried,
 * because at reads the light array that solve writes. blockLight turns a sampled value into a 0 to
 * 14 level. Cells sit in one flat array with x varying fastest, then z, then y.
 */
package com.evtenia.jerry.client;

import java.util.Arrays;

/** A small voxel grid lit from a single point, with straight-line shadows cast by blocked cells. */
final class glow {
	static final int WIDTH = 25, HEIGHT = 17;
	final boolean[] blocked = new boolean[WIDTH * HEIGHT * WIDTH];
	final float[] light = new float[blocked.length];
	static int index(int x, int y, int z) {
		// For example, (1, 0, 2) maps to (0 * 25 + 2) * 25 + 1 = 51. Nothing here checks the
		// range, so callers must pass in-grid coordinates.
		return (y * WIDTH + z) * WIDTH + x;
	}

	float at(float x, float y, float z) {
		if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
				|| x < 0 || y < 0 || z < 0
				|| x >= WIDTH || y >= HEIGHT || z >= WIDTH
				|| light[index((int) x, (int) y, (int) z)] <= 0)
			return 0;
		// Samples are taken relative to cell centres. For example, x = 3.2 gives px = 2 and fx =
		// .7, so cells 2 and 3 weigh .3 and .7.
		var px = (int) Math.floor(x - .5F);
		var py = (int) Math.floor(y - .5F);
		var pz = (int) Math.floor(z - .5F);
		var fx = x - .5F - px;
		var fy = y - .5F - py;
		var fz = z - .5F - pz;
		// Trilinear blend over the open corner cells only, renormalised by their weight.
		var value = 0F;
		var opacity = 0F;
		for (var dy = 0; dy < 2; dy++)
			for (var dz = 0; dz < 2; dz++)
				for (var dx = 0; dx < 2; dx++)
				{
					var a = px + dx;
					var b = py + dy;
					var c = pz + dz;
					if (a < 0 || a >= WIDTH || b < 0 || b >= HEIGHT || c < 0 || c >= WIDTH)
						continue;
					var cell = index(a, b, c);
					if (blocked[cell])
						continue;
					var corner = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
					value += light[cell] * corner;
					opacity += corner;
				}
		// Dividing by the open weight keeps blocked neighbours from darkening the result. With
		// every corner blocked or off-grid, the result is 0.
		return opacity > 0 ? value / opacity : 0;
	}

	/** Maps a linear intensity to a block light level of at most 14 through a fourth root. */
	static int blockLight(float brightness) {
		return !Float.isFinite(brightness) || brightness <= 0 ? 0
				: Math.min(14, Math.round(14 * (float) Math.sqrt(Math.sqrt(brightness))));
	}

	/** Lights each open cell with a squared falloff when a stepped ray back to the source crosses no blocked cell. */
	void solve(float x, float y, float z, float radius) {
		java.util.Arrays.fill(light, 0F);
		if (radius <= 0 || !Float.isFinite(radius))
			return;
		for (var y0 = 0; y0 < HEIGHT; y0++)
			for (var z0 = 0; z0 < WIDTH; z0++)
				for (var x0 = 0; x0 < WIDTH; x0++)
				{
					var cell = index(x0, y0, z0);
					if (blocked[cell])
						continue;
					var dx = x0 + .5F - x;
					var dy = y0 + .5F - y;
					var dz = z0 + .5F - z;
					var distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
					if (distance >= radius)
						continue;
					// The ray is sampled about every .3 units. A cell at distance 1 gets steps = 4
					// and is tested at 1/4, 2/4 and 3/4 of the way. A sample that leaves the grid
					// counts as blocked.
					var steps = Math.max(1, (int) Math.ceil(distance / .3F));
					var clear = true;
					for (var step = 1; step < steps; step++)
					{
						var blend = step / (float) steps;
						var sx = (int) Math.floor(x + dx * blend);
						var sy = (int) Math.floor(y + dy * blend);
						var sz = (int) Math.floor(z + dz * blend);
						if (sx < 0 || sy < 0 || sz < 0 || sx >= WIDTH || sy >= HEIGHT || sz >= WIDTH
								|| blocked[index(sx, sy, sz)])
						{
							clear = false;
							break;
						}
					}
					// The falloff is squared and reaches zero at the radius: distance 2 with
					// radius 4 gives (1 - .5) squared = .25.
					if (clear)
						light[cell] = (1 - distance / radius) * (1 - distance / radius);
				}
	}
}
