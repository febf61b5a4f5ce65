/*
 * Wraps another consumer and keeps only positions and normals. Four vertices are buffered and
 * written out when the fourth one ends. Color, texture and light set by the caller are dropped.
 * Each vertex's position and normal must be set before its end call, because that call advances
 * the slot.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

// Collects each quad's positions and normals and re-emits it pushed outward
// along the normals by `width`, in reversed order with flipped normals, white
// and full bright: a rim around the original geometry.
final class rimlight implements VertexConsumer {

private final VertexConsumer out;
private final float width;
private final double[][] points = new double[4][6]; // position, then normal, per vertex
/**
 * Slot being filled, 0 to 3; reset after each quad is written.
 */
private int count;

rimlight(VertexConsumer out, float width) {
	this.out = out;
	this.width = width;
}

@Override
public VertexConsumer m_5483_(double x, double y, double z) {
	points[count][0] = x;
	points[count][1] = y;
	points[count][2] = z;
	return this;
}

@Override
public VertexConsumer m_5601_(float x, float y, float z) {
	points[count][3] = x;
	points[count][4] = y;
	points[count][5] = z;
	return this;
}

@Override
public void m_5752_() { // a quad's vertices arrive in order: 0,1,2,3
	if (++count < 4) return;
	for (int i = 3; i >= 0; i--) { // and come out with the winding reversed
		var p = points[i];
		var length = Math.sqrt(p[3] * p[3] + p[4] * p[4] + p[5] * p[5]);
		// A zero-length normal moves nothing. With width 0.02 and a normal of length 2, step is
		// 0.01, so the vertex shifts 0.02.
		var step = length > 1e-4 ? width / length : 0;
		out.m_5483_(p[0] + p[3] * step, p[1] + p[4] * step, p[2] + p[5] * step)
			.m_6122_(255, 255, 255, 255)
			.m_7421_(0.5f, 0.5f)
			.m_86008_(OverlayTexture.f_118083_)
			.m_85969_(0x00F000F0) // full bright
			.m_5601_(-(float) p[3], -(float) p[4], -(float) p[5])
			.m_5752_();
	}
	count = 0;
}

@Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
@Override public VertexConsumer m_7421_(float u, float v) { return this; }
@Override public VertexConsumer m_7122_(int u, int v) { return this; }
@Override public VertexConsumer m_7120_(int u, int v) { return this; }
@Override public void m_7404_(int r, int g, int b, int a) {}
@Override public void m_141991_() {}

}
