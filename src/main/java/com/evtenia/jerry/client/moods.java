/*
 * Picks a head texture for a face value. Plain and happy faces use fixed assets, and scarred
 * versions of four irises use their own scar assets. Every other face is built once into a cached
 * dynamic texture: the iris image is recoloured from SKIN, then upscaled and scarred if asked.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.expressions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Mood-driven Tom head textures, optionally scarred. */
final class moods {
	private static final String SKIN = "entity/tom";
	private static final String HAPPY = "entity/tom_happy";
	/**
	 * Keyed by irises.shown(face), plus 1000 when scarred, so the plain and scarred builds of a
	 * face are cached apart.
	 */
	private static final Map<Integer, ResourceLocation> FACES = new HashMap<>();

	private moods() {}

	static ResourceLocation texture(int face) {
		return texture(face, false);
	}

	static ResourceLocation texture(int face, boolean scarred) {
		face = expressions.ordinary(face, false, false, activity.IDLE);
		var iris = irises.name(face);
		if (!scarred && iris.equals("normal")) return assets.texture(SKIN);
		if (!scarred && iris.equals("happy")) return assets.texture(HAPPY);
		if (scarred) {
			String custom = switch (iris) {
				case "normal" -> "entity/scar";
				case "happy" -> "entity/scar_happy";
				case "side_eye" -> "entity/scar_right";
				case "curious" -> "entity/scar_left";
				default -> null;
			};
			if (custom != null) return assets.texture(custom);
		}
		var key = irises.shown(face) + (scarred ? 1000 : 0);
		// computeIfAbsent stores nothing when create returns null, so a failed build is retried on
		// the next call while this call falls back to the plain skin.
		var texture = FACES.computeIfAbsent(key, ignored -> create(iris, scarred));
		return texture == null ? assets.texture(SKIN) : texture;
	}

	private static ResourceLocation create(String iris, boolean scarred) {
		try {
			var face = iris.equals("normal")
				? assets.image(SKIN)
				: iris.equals("happy") ? assets.image(HAPPY) : ownColours(assets.image("entity/" + iris));
			if (scarred) face = scar(face);
			return Minecraft.m_91087_().m_91097_().m_118490_("tom_face_" + iris + (scarred ? "_scarred" : ""),
				new DynamicTexture(face));
		} catch (IOException | RuntimeException error) {
			return null;
		}
	}

	/**
	 * Copies each SKIN texel that differs from entity/normal onto the face as a scale-sized block.
	 * A 64-wide skin and a 128-wide face give scale 2, so texel (3, 5) fills x 6–7 and y 10–11.
	 * Mismatched sizes leave the face untouched.
	 */
	private static NativeImage ownColours(NativeImage face) throws IOException {
		try (var tom = assets.image(SKIN); var jerry = assets.image("entity/normal")) {
			var scale = face.m_84982_() / tom.m_84982_();
			if (scale < 1 || jerry.m_84982_() != tom.m_84982_()
					|| face.m_85084_() != tom.m_85084_() * scale) return face;
			for (var v = 0; v < tom.m_85084_(); v++) {
				for (var u = 0; u < tom.m_84982_(); u++) {
					var own = tom.m_84985_(u, v);
					if (own == jerry.m_84985_(u, v)) continue;
					for (var y = v * scale; y < (v + 1) * scale; y++)
						for (var x = u * scale; x < (u + 1) * scale; x++) face.m_84988_(x, y, own);
				}
			}
			return face;
		}
	}

	private static NativeImage scar(NativeImage image) {
		// Integer division: a 64-wide image gets scale 4 and is copied up to 256 pixels, while
		// anything 256 or wider keeps scale 1.
		var scale = Math.max(1, 256 / image.m_84982_());
		var out = image;
		if (scale > 1) {
			out = new NativeImage(image.m_84982_() * scale, image.m_85084_() * scale, false);
			for (var y = 0; y < out.m_85084_(); y++)
				for (var x = 0; x < out.m_84982_(); x++)
					out.m_84988_(x, y, image.m_84985_(x / scale, y / scale));
			image.close();
		}
		// Stroke coordinates sit on a 64-unit grid, and unit converts them to pixels. The narrower
		// stroke is drawn second so that it lies on top.
		var unit = out.m_84982_() / 64.0;
		line(out, unit, 7.7, 4.0, 9.5, 8.9, 0.42, 0xff28288c);
		line(out, unit, 7.35, 4.1, 9.05, 8.7, 0.16, 0xff9a9ae0);
		return out;
	}

	/**
	 * Fills each pixel whose centre lies within width / 2 grid units of the segment. Each centre
	 * is projected onto the segment with t clamped to 0..1. Only the segment's bounding box,
	 * padded by two pixels and clipped to the image, is scanned.
	 */
	private static void line(NativeImage image, double unit, double u0, double v0, double u1, double v1,
			double width, int colour) {
		var du = u1 - u0;
		var dv = v1 - v0;
		var length = du * du + dv * dv;
		for (var y = (int) (Math.min(v0, v1) * unit) - 2; y <= Math.max(v0, v1) * unit + 2; y++) {
			for (var x = (int) (Math.min(u0, u1) * unit) - 2; x <= Math.max(u0, u1) * unit + 2; x++) {
				var u = (x + 0.5) / unit;
				var v = (y + 0.5) / unit;
				var t = Math.max(0.0, Math.min(1.0, ((u - u0) * du + (v - v0) * dv) / length));
				var ou = u - (u0 + t * du);
				var ov = v - (v0 + t * dv);
				if (x >= 0 && y >= 0 && x < image.m_84982_() && y < image.m_85084_()
						&& ou * ou + ov * ov <= width * width / 4) image.m_84988_(x, y, colour);
			}
		}
	}

	/**
	 * Passes each cached location to m_118513_ and empties the map, so later calls rebuild their
	 * faces.
	 */
	static void clear() {
		var textures = Minecraft.m_91087_().m_91097_();
		for (var texture : FACES.values()) textures.m_118513_(texture);
		FACES.clear();
	}
}
