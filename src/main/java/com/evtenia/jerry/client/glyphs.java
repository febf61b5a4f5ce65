/*
 * Builds the mark meshes once, at class load, as immutable lists of four-corner faces, each with a
 * unit normal and a flat shade. Shapes start as 2D outlines in the x-y plane. offset turns them
 * into mitred rails, and ribbon (a stroked polyline) or solid (a filled convex outline) extrudes
 * them along z with chamfered rims. Every face passes through quad, which derives its normal from
 * the corner order, so the winding decides which way a face points.
 */
package com.evtenia.jerry.client;

import java.util.ArrayList;
import java.util.List;

/** Extruded, bevelled quad meshes for the speech bubble marks, built from 2D outlines. */
final class glyphs {
	/**
	 * positions holds the four corners as x, y, z triples, in the order a, b, c, d.
	 */
	record Face(float[] positions, float nx, float ny, float nz, float shade) {}

	static final List<Face> QUESTION = question(), ALERT = alert(), SPEAKER = speaker();
	static final List<List<Face>> WAVES = waves();

	private glyphs() {}

	private static List<Face> question() {
		var faces = new ArrayList<Face>();
		var stroke = new float[][] {{-.21F, .26F}, {-.18F, .39F}, {-.07F, .47F}, {.09F, .47F},
				{.21F, .38F}, {.23F, .24F}, {.16F, .13F}, {.035F, .035F}, {.035F, -.1F}};
		ribbon(faces, stroke, .13F, .22F, .018F, false);
		var dot = new float[12][2];
		for (var i = 0; i < dot.length; i++)
		{
			var a = Math.PI * 2 * i / dot.length;
			dot[i] = new float[] {.035F + .078F * (float) Math.cos(a), -.32F + .078F * (float) Math.sin(a)};
		}
		solid(faces, dot, .22F, .014F);
		return List.copyOf(faces);
	}

	private static List<Face> alert() {
		var faces = new ArrayList<Face>();
		solid(faces, new float[][] {{-.055F, -.1F}, {.055F, -.1F}, {.115F, .48F}, {-.115F, .48F}}, .22F, .018F);
		solid(faces, new float[][] {{-.078F, -.398F}, {.078F, -.398F}, {.078F, -.242F}, {-.078F, -.242F}}, .22F, .014F);
		return List.copyOf(faces);
	}

	private static List<Face> speaker() {
		var faces = new ArrayList<Face>();
		ribbon(faces,
				new float[][] {{-.52F, -.19F}, {-.21F, -.19F}, {.1F, -.47F}, {.1F, .47F}, {-.21F, .19F}, {-.52F, .19F}},
				.085F, .2F, .014F, true);
		return List.copyOf(faces);
	}

	private static List<List<Face>> waves() {
		var result = new ArrayList<List<Face>>();
		for (var i = 0; i < 3; i++)
		{
			var x = .25F + i * .14F;
			var height = .12F + i * .105F;
			var faces = new ArrayList<Face>();
			// Three upright bars, each further right and taller: x = .25, .39 and .53 with
			// half-heights .12, .225 and .33. Each bar is kept as its own face list.
			ribbon(faces, new float[][] {{x, -height}, {x + .055F, -height}, {x + .055F, height}, {x, height}},
					.048F, .16F, .009F, false);
			result.add(List.copyOf(faces));
		}
		return List.copyOf(result);
	}

	private static void ribbon(List<Face> faces, float[][] center, float width, float depth, float chamfer, boolean closed) {
		// Outer rails sit half the width from the centre line, and inner rails are pulled in by
		// the chamfer. The flat front and back span the inner rails, while the bevels slope out to
		// the outer ones.
		var outer = offset(center, width / 2, closed);
		var inner = offset(center, width / 2 - chamfer, closed);
		var points = center.length;
		// An open stroke has one fewer span than points and needs the end caps added below. A
		// closed one wraps from the last point back to the first.
		var spans = closed ? points : points - 1;
		var front = depth / 2;
		for (var i = 0; i < spans; i++)
		{
			var next = (i + 1) % points;
			var outerA = outer[i * 2];
			var outerB = outer[i * 2 + 1];
			var outerC = outer[next * 2];
			var outerD = outer[next * 2 + 1];
			var innerA = inner[i * 2];
			var innerB = inner[i * 2 + 1];
			var innerC = inner[next * 2];
			var innerD = inner[next * 2 + 1];
			quad(faces, at(innerA, front), at(innerB, front), at(innerD, front), at(innerC, front));
			// The back face lists the same corners in reverse order, so its normal points towards
			// -z.
			quad(faces, at(innerA, -front), at(innerC, -front), at(innerD, -front), at(innerB, -front));
			edge(faces, outerB, outerD, innerB, innerD, front, chamfer);
			edge(faces, outerC, outerA, innerC, innerA, front, chamfer);
		}
		if (!closed)
		{
			edge(faces, outer[0], outer[1], inner[0], inner[1], front, chamfer);
			var last = (points - 1) * 2;
			edge(faces, outer[last + 1], outer[last], inner[last + 1], inner[last], front, chamfer);
		}
	}

	private static float[][] offset(float[][] center, float radius, boolean closed) {
		var result = new float[center.length * 2][2];
		for (var i = 0; i < center.length; i++)
		{
			var point = center[i];
			var previous = center[(i + center.length - 1) % center.length];
			var next = center[(i + 1) % center.length];
			var before = normal(previous, point);
			var after = normal(point, next);
			if (!closed && i == 0)
				before = after;
			if (!closed && i == center.length - 1)
				after = before;
			var nx = before[0] + after[0];
			var ny = before[1] + after[1];
			var length = (float) Math.hypot(nx, ny);
			nx /= length;
			ny /= length;
			// Dividing by the bisector's projection onto the segment normal keeps both rails
			// exactly radius away from each segment. At a right-angle corner the projection is
			// about .707, so the point moves about 1.414 times the radius.
			var scale = radius / (nx * after[0] + ny * after[1]);
			result[i * 2] = new float[] {point[0] + nx * scale, point[1] + ny * scale};
			result[i * 2 + 1] = new float[] {point[0] - nx * scale, point[1] - ny * scale};
		}
		return result;
	}

	private static float[] normal(float[] a, float[] b) {
		var dx = b[0] - a[0];
		var dy = b[1] - a[1];
		var length = (float) Math.hypot(dx, dy);
		// Returns the unit left-hand normal from a to b. Consecutive points must differ, or this
		// divides by zero.
		return new float[] {-dy / length, dx / length};
	}

	private static void solid(List<Face> faces, float[][] outer, float depth, float chamfer) {
		// Only the + side of each offset pair is kept. For the counter-clockwise outlines built
		// here, that side lies inside, so inner is the outline shrunk by the chamfer.
		var inset = offset(outer, chamfer, true);
		var inner = new float[outer.length][];
		for (var i = 0; i < inner.length; i++)
			inner[i] = inset[i * 2];
		var front = depth / 2;
		for (var i = 1; i < inner.length - 1; i++)
		{
			// The face is a fan from inner[0], so the outline must be convex. Each triangle is
			// stored as a quad with its last corner repeated.
			quad(faces, at(inner[0], front), at(inner[i], front), at(inner[i + 1], front), at(inner[i + 1], front));
			quad(faces, at(inner[0], -front), at(inner[i + 1], -front), at(inner[i], -front), at(inner[i], -front));
		}
		for (var i = 0; i < outer.length; i++)
		{
			var next = (i + 1) % outer.length;
			edge(faces, outer[i], outer[next], inner[i], inner[next], front, chamfer);
		}
	}

	private static void edge(List<Face> faces, float[] outerA, float[] outerB, float[] innerA, float[] innerB,
			float front, float chamfer) {
		var rim = front - chamfer;
		quad(faces, at(innerA, front), at(outerA, rim), at(outerB, rim), at(innerB, front));
		quad(faces, at(outerA, rim), at(outerA, -rim), at(outerB, -rim), at(outerB, rim));
		quad(faces, at(outerA, -rim), at(innerA, -front), at(innerB, -front), at(outerB, -rim));
	}

	private static float[] at(float[] p, float z) {
		return new float[] {p[0], p[1], z};
	}

	static void quad(List<Face> faces, float[] a, float[] b, float[] c, float[] d) {
		var ux = b[0] - a[0];
		var uy = b[1] - a[1];
		var uz = b[2] - a[2];
		var vx = c[0] - a[0];
		var vy = c[1] - a[1];
		var vz = c[2] - a[2];
		var nx = uy * vz - uz * vy;
		var ny = uz * vx - ux * vz;
		var nz = ux * vy - uy * vx;
		var length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		nx /= length;
		ny /= length;
		nz /= length;
		// Faces square to z get 1, bevels get 1.2 and side walls get .6. Bevels and side walls
		// gain up to .15 more as their normal tilts upwards.
		var shade = Math.abs(nz) > .999F ? 1.0F
				: Math.abs(nz) > .01F ? 1.2F + .15F * Math.max(0, ny)
				: .6F + .15F * Math.max(0, ny);
		faces.add(new Face(new float[] {a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2]},
				nx, ny, nz, shade));
	}
}
