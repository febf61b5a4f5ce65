/*
 * Keeps a 33×25×33 block volume around a moving light and bakes its lighting into two textures,
 * one for the light's previous position and one for its current one. update refills terrain
 * opacity and sky light into the radiance field when needed, then calls illuminate only for a
 * texture whose position, radius or terrain changed, copying one into the other when they would
 * match. revision, localRevision and localSolves count terrain refills, texture changes and
 * lighting passes.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/** Opacity and radiance volume around a moving light source, baked into textures. */
final class spotlight implements AutoCloseable {
	private final radiance field = new radiance();
	/**
	 * Laid out 33 wide by 25×33 tall: column x and row y*33 + z, one pixel per cell.
	 */
	final DynamicTexture texture = new DynamicTexture(33, 825, false);
	final DynamicTexture previousTexture = new DynamicTexture(33, 825, false);
	BlockPos origin = BlockPos.f_121853_;
	Vec3 previousSource = Vec3.f_82478_;
	Vec3 currentSource = Vec3.f_82478_;
	private ClientLevel level;
	private long nextUpdate;
	private long localTick = Long.MIN_VALUE;
	private int localTerrainRevision = -1;
	private float previousRadius;
	private float currentRadius;
	int revision;
	int localRevision;
	int localSolves;

	Vec3 source(float partial) {
		return previousSource.m_165921_(currentSource, Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	void update(ClientLevel world, Vec3 previous, Vec3 current, float warmth) {
		BlockPos nextOrigin = BlockPos.m_274446_(current).m_7918_(-16, -4, -16);
		long now = world.m_46467_();
		boolean sameLevel = world == level;
		// Terrain is refilled on a change of level, at least every 10 game ticks, or when the
		// origin has drifted by 3 or more; bumping revision marks both textures as stale.
		if (!sameLevel || now >= nextUpdate || origin.m_123333_(nextOrigin) >= 3) {
			origin = nextOrigin;
			level = world;
			nextUpdate = now + 10L;
			updateTerrain(world);
			revision++;
		}
		Vec3 start = previous.m_82520_(0.0, 3.5, 0.0);
		Vec3 end = current.m_82520_(0.0, 3.5, 0.0);
		float radius = Mth.m_14179_(warmth, 12.0F, 14.0F);
		// A repeat call in the same tick reuses the stored start radius, a call on the next tick
		// starts from last tick's end radius, and any other gap starts at the new radius.
		float startRadius = !sameLevel ? radius
				: localTick == now ? previousRadius
						: localTick == now - 1L ? currentRadius : radius;
		boolean stale = localTerrainRevision != revision;
		boolean previousChanged = stale || !start.equals(previousSource) || startRadius != previousRadius;
		boolean currentChanged = stale || !end.equals(currentSource) || radius != currentRadius;
		// The previous texture is handled first because its reuse branch reads last tick's current
		// texture before that is overwritten; the current one may then reuse the freshly written
		// previous texture.
		if (previousChanged) {
			if (!stale && start.equals(currentSource) && startRadius == currentRadius) {
				previousTexture.m_117991_().m_85054_(texture.m_117991_());
				previousTexture.m_117985_();
				previousTexture.m_117960_(true, false);
			} else {
				illuminate(previousTexture, start, startRadius);
			}
		}
		if (currentChanged) {
			if (start.equals(end) && startRadius == radius) {
				texture.m_117991_().m_85054_(previousTexture.m_117991_());
				texture.m_117985_();
				texture.m_117960_(true, false);
			} else {
				illuminate(texture, end, radius);
			}
		}
		if (previousChanged || currentChanged) {
			localRevision++;
		}
		previousSource = start;
		currentSource = end;
		previousRadius = startRadius;
		currentRadius = radius;
		localTerrainRevision = revision;
		localTick = now;
	}

	private void updateTerrain(ClientLevel world) {
		BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
		for (int y = 0; y < 25; y++) {
			for (int z = 0; z < 33; z++) {
				for (int x = 0; x < 33; x++) {
					position.m_122178_(
							origin.m_123341_() + x,
							origin.m_123342_() + y,
							origin.m_123343_() + z);
					int i = radiance.index(x, y, z);
					if (!world.m_46805_(position)) {
						field.opacity[i] = 1.0F;
						field.sky[i] = 0.0F;
					} else {
						field.opacity[i] = occlusion.opacity(world.m_8055_(position), world, position);
						float sky = world.m_45517_(LightLayer.SKY, position) / 15.0F;
						// Sky light is scaled to 0..1 and raised to the fourth power, so level 15
						// gives 1 and level 12 gives about 0.41; unloaded cells count as fully
						// opaque with no sky.
						field.sky[i] = sky * sky * sky * sky;
					}
				}
			}
		}
		field.solve();
	}

	private void illuminate(DynamicTexture destination, Vec3 source, float radius) {
		Vec3 local = source.m_82546_(Vec3.m_82512_(origin));
		field.illuminate((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_, radius);
		localSolves++;
		NativeImage pixels = destination.m_117991_();
		for (int y = 0; y < 25; y++) {
			for (int z = 0; z < 33; z++) {
				for (int x = 0; x < 33; x++) {
					int i = radiance.index(x, y, z);
					int light = Math.round(field.direct[i] * 255.0F);
					int sky = Math.round(field.sky[i] * 255.0F);
					int nearby = Math.round(field.local[i] * 255.0F);
					int sun = Math.round(field.sun[i] * 255.0F);
					// Each channel is scaled by 255 and rounded, packed with sun in the top byte,
					// then local and sky light, and direct light in the lowest.
					pixels.m_84988_(x, y * 33 + z, sun << 24 | nearby << 16 | sky << 8 | light);
				}
			}
		}
		destination.m_117985_();
		destination.m_117960_(true, false);
	}

	/**
	 * Dropping level makes the next update treat its world as a new level and refill the terrain.
	 */
	@Override
	public void close() {
		texture.close();
		previousTexture.close();
		level = null;
	}
}
