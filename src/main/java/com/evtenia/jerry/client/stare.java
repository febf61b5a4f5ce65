/*
 * Draws parts of the watchful expression texture over the head's or jaw's face quads. render finds
 * a quad's texture bounds and draws every Surface whose direction and box match exactly, pushed
 * slightly outward along the quad's normal; each Surface maps its sub-rectangle of that box onto
 * the quad's geometry and its own expression coordinates. The first match takes the expression
 * buffer, and the finally block asks buffers for the base type again.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evtenia.jerry.internal.animation.cache.object.GeoQuad;
import com.evtenia.jerry.internal.animation.cache.object.GeoVertex;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the watchful expression texture over matching face quads. */
final class stare {
	/**
	 * How far the overlay is pushed along the face normal, so it sits just in front of the face it
	 * covers.
	 */
	private static final float OFFSET = 0.00025F;
	/**
	 * Each entry gives a face direction, a box on a 64×32 grid (u, v, width, height), the
	 * sub-rectangle to cover (left, right, top, bottom on that grid) and four expression
	 * coordinate pairs. Several entries share one box, like the first three north ones, each
	 * covering part of it.
	 */
	private static final Surface[] HEAD = {
			new Surface(Direction.NORTH, 4, 4, 6, 6, 4, 10, 4, 6.98F,
					new float[]{110, 111, 286, 111, 286, 193.94F, 110, 193.94F}),
			new Surface(Direction.NORTH, 4, 4, 6, 6, 4, 5.5F, 6.98F, 10,
					new float[]{110, 193.94F, 154, 193.94F, 154, 278, 110, 278}),
			new Surface(Direction.NORTH, 4, 4, 6, 6, 8.5F, 10, 6.98F, 10,
					new float[]{242, 193.94F, 286, 193.94F, 286, 278, 242, 278}),
			new Surface(Direction.NORTH, 4, 14, 3, 2, 4, 7, 14, 16,
					new float[]{144, 272, 250, 272, 250, 325, 144, 325}),
			new Surface(Direction.UP, 4, 10, 3, 4, 4, 7, 11, 14,
					new float[]{154, 193.94F, 242, 193.94F, 250, 272, 144, 272}),
			new Surface(Direction.DOWN, 7, 10, 3, 4, 7, 10, 10, 14,
					new float[]{170, 347, 222, 347, 222, 356, 170, 356}),
			new Surface(Direction.EAST, 0, 14, 4, 2, 1, 4, 14, 16,
					new float[]{154, 193.94F, 144, 272, 144, 325, 154, 249.61F}),
			new Surface(Direction.WEST, 7, 14, 4, 2, 7, 10, 14, 16,
					new float[]{250, 272, 242, 193.94F, 242, 249.61F, 250, 325})
	};
	private static final Surface[] JAW = {
			new Surface(Direction.UP, 4, 10, 3, 4, 4, 7, 10, 14,
					new float[]{170, 347, 222, 347, 222, 356, 170, 356}),
			new Surface(Direction.NORTH, 4, 16, 3, 1, 4, 7, 16, 17,
					new float[]{144, 325, 250, 325, 250, 358, 144, 358}),
			new Surface(Direction.EAST, 0, 16, 4, 1, 1, 4, 16, 17,
					new float[]{154, 249.61F, 144, 325, 144, 358, 154, 277.44F}),
			new Surface(Direction.WEST, 7, 16, 4, 1, 7, 10, 16, 17,
					new float[]{250, 325, 242, 249.61F, 242, 277.44F, 250, 358})
	};

	private final MultiBufferSource buffers;
	private final RenderType baseType;
	private final Surface[] surfaces;

	stare(MultiBufferSource buffers, RenderType baseType, boolean jaw) {
		this.buffers = buffers;
		this.baseType = baseType;
		surfaces = jaw ? JAW : HEAD;
	}

	void render(GeoQuad quad, Matrix4f pose, Vector3f normal, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// Quads without exactly four vertices are skipped without drawing.
		if (quad.vertices().length != 4) {
			return;
		}
		float minU = Float.POSITIVE_INFINITY;
		float minV = Float.POSITIVE_INFINITY;
		float maxU = Float.NEGATIVE_INFINITY;
		float maxV = Float.NEGATIVE_INFINITY;
		for (GeoVertex vertex : quad.vertices()) {
			minU = Math.min(minU, vertex.texU());
			minV = Math.min(minV, vertex.texV());
			maxU = Math.max(maxU, vertex.texU());
			maxV = Math.max(maxV, vertex.texV());
		}
		VertexConsumer vertices = null;
		try {
			for (Surface area : surfaces) {
				// Matching uses exact float equality, so the quad's lowest and highest texture
				// coordinates must equal the box's edges divided by 64 and 32.
				if (area.direction != quad.direction()
						|| minU != area.u / 64.0F || minV != area.v / 32.0F
						|| maxU != (area.u + area.width) / 64.0F
						|| maxV != (area.v + area.height) / 32.0F) {
					continue;
				}
				if (vertices == null) {
					ResourceLocation texture = assets.texture("expression/watchful");
					// The overlay render type follows a property of baseType, and the buffer is
					// taken once per call and shared by all matches.
					vertices = buffers.m_6299_(baseType.m_5492_()
							? RenderType.m_110491_(texture)
							: RenderType.m_110458_(texture));
				}
				Vector3f outward = quad.normal();
				Matrix4f surface = new Matrix4f(pose).translate(
						outward.x() * OFFSET, outward.y() * OFFSET, outward.z() * OFFSET);
				area.render(quad, surface, normal, vertices, light, overlay, red, green, blue, alpha);
			}
		} finally {
			if (vertices != null) {
				// Runs only when an overlay buffer was taken, even if drawing threw, so baseType's
				// buffer is requested again before the caller continues.
				buffers.m_6299_(baseType);
			}
		}
	}

	private record Surface(Direction direction, int u, int v, int width, int height,
			float left, float right, float top, float bottom, float[] pixels) {
		void render(GeoQuad quad, Matrix4f surface, Vector3f normal, VertexConsumer vertices,
				int light, int overlay, float red, float green, float blue, float alpha) {
			// Finds the box's top-left, top-right and bottom-left corners by texture coordinates;
			// if any is missing the surface draws nothing.
			Vector3f origin = null;
			Vector3f across = null;
			Vector3f down = null;
			for (GeoVertex vertex : quad.vertices()) {
				if (vertex.texU() == u / 64.0F && vertex.texV() == v / 32.0F) {
					origin = new Vector3f(vertex.position());
				} else if (vertex.texU() == (u + width) / 64.0F && vertex.texV() == v / 32.0F) {
					across = new Vector3f(vertex.position());
				} else if (vertex.texU() == u / 64.0F && vertex.texV() == (v + height) / 32.0F) {
					down = new Vector3f(vertex.position());
				}
			}
			if (origin == null || across == null || down == null) {
				return;
			}
			across.sub(origin);
			down.sub(origin);
			for (GeoVertex vertex : quad.vertices()) {
				boolean atLeft = vertex.texU() == u / 64.0F;
				boolean atTop = vertex.texV() == v / 32.0F;
				// Each vertex is placed by fractions along the two edges: for the first head
				// entry, u 4, width 6, left 4 and right 10 give 0 and 1, while v 4, height 6, top
				// 4 and bottom 6.98 give 0 and about 0.497, covering just under the upper half.
				Vector3f point = new Vector3f(origin)
						.fma(((atLeft ? left : right) - u) / width, across)
						.fma(((atTop ? top : bottom) - v) / height, down);
				surface.transformPosition(point);
				// pixels holds four pairs ordered top-left, top-right, bottom-right, bottom-left,
				// hence offsets 0, 2, 4 and 6; each pair is divided by fixed constants before use.
				int corner = atTop ? (atLeft ? 0 : 2) : (atLeft ? 6 : 4);
				vertices.m_5954_(point.x(), point.y(), point.z(), red, green,
						blue, alpha, pixels[corner] / 1774.0F,
						pixels[corner + 1] / 887.0F, overlay, light,
						normal.x(), normal.y(), normal.z());
			}
		}
	}
}
