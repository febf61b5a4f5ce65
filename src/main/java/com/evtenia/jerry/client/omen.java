/*
 * Drives a performer's cage visit scene. age yields the visit frame only while an active visitor
 * is close to its cage, and surge shapes that age into a rise and fall. body blends two
 * choreography clips by visit age. heldForm draws a skull along a pose track loaded once from
 * JSON.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evtenia.jerry.entity.cage;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/** Cage visit omen: the blended body pose of the contained cat and the skull it holds. */
final class omen {
	private static final ResourceLocation SKULL
		= new ResourceLocation("minecraft", "textures/entity/skeleton/wither_skeleton.png");
	private static float[][] hold;
	private static SkullModel skull;

	private omen() {}

	static void clear() {
		hold = null;
		skull = null;
	}

	static boolean active(performer entity) {
		return entity.kind() == performer.PICKLES && entity.clip().equals("contained") && entity.cageVisitAge() >= 0;
	}

	/**
	 * Returns -1 when the visitor is missing, inactive, or at m_20280_ of 0.25 or more. surge and
	 * heldForm treat negative ages as no scene.
	 */
	static float age(cage host, float partial) {
		var entity = host.m_9236_().m_6815_(host.visitorId());
		return entity instanceof performer cat && active(cat)
			&& cat.m_20280_(host) < 0.25 ? cat.cageVisitFrame(partial) : -1;
	}

	static float surge(float age) {
		if (age < 0 || !Float.isFinite(age)) return 0;
		// Rises over ages 96–138 and falls over 166–202, so it is full from 138 to 166 and zero
		// outside 96–202. Age 117 gives 0.5.
		return smooth((age - 96) / 42) * (1 - smooth((age - 166) / 36));
	}

	private static float smooth(float value) {
		value = Mth.m_14036_(value, 0, 1);
		// Cubic smoothstep: 0 and 1 map to themselves with flat ends, and 0.5 stays 0.5.
		return value * value * (3 - 2 * value);
	}

	static void body(performer entity, float partial, PoseStack pose, VertexConsumer out, int light,
			boolean rim) {
		var voluntary = choreography.get("pickles_contained");
		var visit = choreography.get("pickles_cage_visit");
		var visitAge = entity.cageVisitFrame(partial);
		// The weight ramps up over the first 20 visit ticks and down over the last 20 of 220. At
		// age 10 it is 0.5, and it goes negative outside 0..220.
		var blend = Math.min(visitAge / 20, (220 - visitAge) / 20);
		var baseTime = (entity.clipAge() + partial) % voluntary.lastFrameTick();
		// When renderPoseBlend returns false, the looping contained clip is drawn alone, as rim or
		// body.
		if (!voluntary.renderPoseBlend(visit, pose, out, baseTime, visitAge, blend, light, rim)) {
			if (rim) {
				voluntary.renderRim(pose, out, entity.clipAge() + partial);
			} else {
				voluntary.render(pose, out, entity.clipAge() + partial, light);
			}
		}
	}

	static void heldForm(performer entity, float partial, PoseStack pose, MultiBufferSource buffers,
			int light) {
		var age = entity.cageVisitFrame(partial);
		if (age < 0) return;
		var value = sample(age);
		// Index 8 acts as a visibility flag and index 7 as the uniform scale, so a hidden or
		// near-zero skull draws nothing.
		if (value[8] <= 0 || value[7] < 0.001f) return;
		if (skull == null) skull = new SkullModel(Minecraft.m_91087_().m_167973_()
			.m_171103_(ModelLayers.f_171219_));
		pose.m_85836_();
		// The pop sits in finally, so a failing render still leaves the pose stack balanced.
		try {
			pose.m_252880_(value[0], value[1], value[2]);
			pose.m_252781_(new Quaternionf(value[3], value[4], value[5], value[6]).normalize());
			pose.m_85841_(value[7], value[7], value[7]);
			pose.m_85837_(-0.5, -0.25, -0.5);
			SkullBlockRenderer.m_173663_(null, 0, 0, pose, buffers, light, skull, RenderType.m_110458_(SKULL));
		} finally {
			pose.m_85849_();
		}
	}

	private static float[] sample(float age) {
		if (hold == null) {
			try (var stream = Minecraft.m_91087_().m_91098_()
					.m_215595_(jerry.id("meshes/pickles_cage_visit.hold.json"));
					var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				var json = JsonParser.parseReader(reader).getAsJsonObject();
				var samples = json.getAsJsonArray("samples");
				// 220 ticks at 10 fps needs exactly 111 samples, one every 2 ticks including both
				// ends.
				if (json.get("fps").getAsInt() != 10 || json.get("duration_ticks").getAsInt() != 220
						|| samples.size() != 111)
					throw new IllegalArgumentException("Cage hand track does not match its animation");
				var loaded = new float[samples.size()][9];
				for (var i = 0; i < loaded.length; i++) {
					var row = samples.get(i).getAsJsonArray();
					if (row.size() != 9) throw new IllegalArgumentException("Invalid cage hand sample");
					for (var j = 0; j < 9; j++) {
						loaded[i][j] = row.get(j).getAsFloat();
						if (!Float.isFinite(loaded[i][j]))
							throw new IllegalArgumentException("Invalid cage hand coordinate");
					}
				}
				hold = loaded;
			} catch (Exception error) {
				throw new IllegalStateException("Could not load cage hand poses", error);
			}
		}
		// Samples are 2 ticks apart, so age 5 gives cursor 2.5, an even blend of rows 2 and 3.
		// Ages past the end hold the last row.
		var cursor = Mth.m_14036_(age / 2, 0, hold.length - 1);
		var first = (int) cursor;
		var second = Math.min(first + 1, hold.length - 1);
		var result = new float[9];
		for (var i = 0; i < result.length; i++)
			result[i] = Mth.m_14179_(cursor - first, hold[first][i], hold[second][i]);
		return result;
	}
}
