/*
 * Renders a witch hat item from a binary mesh resource instead of a block model. load reads the
 * gzip-wrapped mesh into vertex, colour and triangle arrays and records the assets generation it
 * was read under. Each render reloads when points is still null or that generation has changed. It
 * then draws every triangle with a single texture, placing the hat higher and larger when worn on
 * the head.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evtenia.jerry.internal.ProtectedResources;
import com.evtenia.jerry.jerry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class millinery extends BlockEntityWithoutLevelRenderer {
	private float[][] points;
	private int[][] faces;
	private int[][] colors;
	/**
	 * Compared with assets.generation() on every render; a mismatch makes the next render reload
	 * the mesh.
	 */
	private int generation = -1;

	public millinery() {
		super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
	}

	private void load() {
		try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(jerry.id("models/witch.mesh"));
		     var input = new DataInputStream(ProtectedResources.gzip(raw))) {
			// Mesh header magic "HAT1"
			if (input.readInt() != 0x48415431) throw new IOException("Invalid hat mesh");
			int vertices = input.readInt();
			int triangles = input.readInt();
			// Both counts are bounded to 1..100,000 before any array is allocated.
			if (vertices < 1 || vertices > 100_000 || triangles < 1 || triangles > 100_000) throw new IOException("Invalid hat size");
			// Per vertex, the first three floats go to the position call in render and the last
			// three to the later vertex call, followed by four unsigned-byte colour channels.
			points = new float[vertices][6];
			colors = new int[vertices][4];
			faces = new int[triangles][3];
			for (int i = 0; i < vertices; i++) {
				for (int j = 0; j < 6; j++) points[i][j] = input.readFloat();
				for (int j = 0; j < 4; j++) colors[i][j] = input.readUnsignedByte();
			}
			for (var face : faces) {
				for (int j = 0; j < 3; j++) {
					face[j] = input.readInt();
					// Every index is range-checked here, so render can index points and colors
					// without bounds failures.
					if (face[j] < 0 || face[j] >= vertices) throw new IOException("Invalid hat vertex");
				}
			}
			generation = assets.generation();
		} catch (IOException exception) {
			// Read failures reach the render caller as an unchecked exception.
			throw new IllegalStateException("Cannot load witch hat", exception);
		}
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		if (points == null || generation != assets.generation()) load();
		pose.m_85836_();
		// On the head the hat is lifted 0.89 and scaled by 1.6; in every other context it is only
		// lifted 0.02.
		if (context == ItemDisplayContext.HEAD) {
			pose.m_85837_(0.5D, 0.89D, 0.5D);
			pose.m_85841_(1.6F, 1.6F, 1.6F);
		} else pose.m_85837_(0.5D, 0.02D, 0.5D);
		var matrix = pose.m_85850_();
		VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(assets.texture("effect/ritual_white")));
		for (var face : faces) {
			// Each triangle is emitted as a quad with the last corner repeated
			for (int corner = 0; corner < 4; corner++) {
				var point = points[face[Math.min(corner, 2)]];
				var color = colors[face[Math.min(corner, 2)]];
				consumer.m_252986_(matrix.m_252922_(), point[0], point[1], point[2])
						.m_6122_(color[0], color[1], color[2], color[3])
						.m_7421_(0.5F, 0.5F)
						.m_86008_(overlay)
						.m_85969_(light)
						.m_252939_(matrix.m_252943_(), point[3], point[4], point[5])
						.m_5752_();
			}
		}
		pose.m_85849_();
	}
}
