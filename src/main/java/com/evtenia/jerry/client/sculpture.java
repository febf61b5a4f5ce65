/*
 * Parses the decoy's quads into a face list and draws them with the FUR texture. load() runs at
 * construction. It runs again from render() whenever assets.generation() has moved on, so reloaded
 * assets are picked up on the next draw.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

// The decoy's model: quads read from models/decoy.json and drawn with its fur
// texture.
final class sculpture {

private record Face(float[] normal, float[][] vertices) {} // x, y, z, u, v

static final ResourceLocation FUR = jerry.id("textures/entity/decoy.png");

private final List<Face> faces = new ArrayList<>();

// The assets generation the faces were loaded for; reloaded when it changes.
private int generation = -1;

sculpture(EntityModelSet models) {
	load();
}

private void load() {
	// Cleared before parsing. generation is set only after a full parse, so a failed load is tried
	// again on the next render.
	faces.clear();
	try (var reader = Minecraft.m_91087_()
		.m_91098_()
		.m_215593_(jerry.id("models/decoy.json"))
		.m_215508_()) {
		// Expects an object with a faces array. Each face has three normal numbers and four
		// vertices of five numbers each; further entries are ignored.
		for (var quad : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("faces")) {
			var json = quad.getAsJsonObject();
			var normal = new float[3];
			for (int i = 0; i < 3; i++) normal[i] = json.getAsJsonArray("normal").get(i).getAsFloat();
			var vertices = new float[4][5];
			for (int v = 0; v < 4; v++)
				for (int c = 0; c < 5; c++)
					vertices[v][c] = json.getAsJsonArray("vertices").get(v).getAsJsonArray().get(c).getAsFloat();
			faces.add(new Face(normal, vertices));
		}
		generation = assets.generation();
	} catch (IOException error) {
		// Wrapped as unchecked, so the constructor and render() pass the failure on to their
		// caller.
		throw new IllegalStateException("Unable to load the decoy model", error);
	}
}

void render(PoseStack pose, MultiBufferSource buffers, int light) {
	if (generation != assets.generation()) load();
	var out = buffers.m_6299_(RenderType.m_110458_(FUR));
	for (var face : faces) {
		var normal = face.normal();
		// Each vertex is transformed by the current pose; one normal serves all four vertices of a
		// face.
		for (var vertex : face.vertices())
			out.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2])
				.m_6122_(255, 255, 255, 255)
				.m_7421_(vertex[3], vertex[4])
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(light)
				.m_252939_(pose.m_85850_().m_252943_(), normal[0], normal[1], normal[2])
				.m_5752_();
	}
}

}
