/*
 * Draws a nightmare block as a 4×4 grid of quads on each face whose neighbour passes either state
 * check. Texture coordinates come from world position bent by time-driven sine waves, so
 * neighbouring blocks form one drifting pattern. TONE picks the tint and, when nonzero, a
 * stretched tunnel mapping.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.block.nightmare;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

/** A tiled animated mosaic around every uncovered face of a nightmare block. */
public final class mosaics implements BlockEntityRenderer<nightmare.Tile> {
	/** Required by the block entity renderer provider contract. */
	public mosaics(BlockEntityRendererProvider.Context context) {}

	@Override
	public void m_6922_(nightmare.Tile tile, float partial, PoseStack pose, MultiBufferSource buffers,
			int light, int overlay) {
		if (tile.m_58904_() == null) return;
		var out = buffers.m_6299_(RenderType.m_110458_(assets.texture("entity/nightmare")));
		// Adding the partial tick moves the waves smoothly between ticks, and 0.022 sets their
		// speed.
		var time = (tile.m_58904_().m_46467_() + partial) * 0.022f;
		var pos = tile.m_58899_();
		// A state without TONE acts as tone 0, which is untinted and has no tunnel mapping.
		var tone = tile.m_58900_().m_61138_(nightmare.TONE) ? tile.m_58900_().m_61143_(nightmare.TONE) : 0;
		var tunnel = tone != 0;
		var red = tone == 2 ? 250 : (tone == 1 ? 228 : 255);
		var green = tone == 2 ? 178 : (tone == 1 ? 222 : 255);
		var blue = tone == 2 ? 186 : (tone == 1 ? 214 : 255);
		for (var face : Direction.values()) {
			var next = tile.m_58904_().m_8055_(pos.m_121945_(face));
			if (!next.m_60795_() && !next.m_60812_(tile.m_58904_(), pos.m_121945_(face)).m_83281_()) continue;
			// Sixteen cells per face give the distortion vertices to bend across. Each cell's four
			// corners are listed in winding order.
			for (var column = 0; column < 4; column++) {
				for (var row = 0; row < 4; row++) {
					for (var corner : new float[][] {
						{ column / 4f, row / 4f }, { (column + 1) / 4f, row / 4f },
						{ (column + 1) / 4f, (row + 1) / 4f }, { column / 4f, (row + 1) / 4f } }) {
						var u = corner[0];
						var v = corner[1];
						var x = 0f;
						var y = 0f;
						var z = 0f;
						// The 1.001 and -0.001 offsets lift each quad just off the block surface
						// so it does not overlap the block's own faces.
						switch (face) {
							case UP -> {
								x = u;
								y = 1.001f;
								z = v;
							}
							case DOWN -> {
								x = u;
								y = -0.001f;
								z = v;
							}
							case EAST -> {
								x = 1.001f;
								y = v;
								z = u;
							}
							case WEST -> {
								x = -0.001f;
								y = v;
								z = u;
							}
							case SOUTH -> {
								x = u;
								y = v;
								z = 1.001f;
							}
							case NORTH -> {
								x = u;
								y = v;
								z = -0.001f;
							}
							default -> {}
						}
						float s;
						float t;
						// In tunnel mode, Y and Z faces scale world x by 0.055 and the other axis
						// by 0.34, which stretches the pattern along x. Otherwise both axes use
						// 0.26.
						if (tunnel && face.m_122434_() != Direction.Axis.X) {
							s = (pos.m_123341_() + x) * 0.055f;
							t = (face.m_122434_() == Direction.Axis.Y ? pos.m_123343_() + z : pos.m_123342_() + y)
								* 0.34f;
						} else {
							s = (face.m_122434_() == Direction.Axis.X ? pos.m_123343_() + z : pos.m_123341_() + x)
								* 0.26f;
							t = (face.m_122434_() == Direction.Axis.Y ? pos.m_123343_() + z : pos.m_123342_() + y)
								* 0.26f;
						}
						// Each coordinate is shifted by sines of the other and of time. At time 0
						// and t = 0, tx is s + 0.05·sin(1.2s).
						var tx = s + 0.16f * (float) Math.sin(t * 3 + time)
							+ 0.05f * (float) Math.sin(s * 1.2 - time);
						var ty = t + 0.12f * (float) Math.sin(s * 2.8 - time * 0.8);
						// Every vertex gets the fixed light value 15728880 instead of the light
						// argument, and the face direction as its normal.
						out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(red, green, blue, 255)
							.m_7421_(tx, ty).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
							.m_252939_(pose.m_85850_().m_252943_(), face.m_122429_(), face.m_122430_(),
								face.m_122431_()).m_5752_();
					}
				}
			}
		}
	}

	@Override
	public int m_142163_() { return 40; }
}
