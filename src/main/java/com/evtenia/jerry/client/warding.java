/*
 * Spawns flame particles outlining a 3.6 by 3.4 block cage around the entity, once per entity tick
 * rather than once per frame. One running counter, seq, steps through every candidate point of the
 * rings, bars and top lines. A point fires only when seq plus the tick count is a multiple of
 * every. This shifts the lit points each tick, so they seem to travel along the frame. The surge
 * level sets how dense the walls are and, above a small threshold, adds a floor ring of rising
 * sparks.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.entity.cage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws the cage as walls of flame particles, once per tick: base and top rings, vertical
 * bars on each face, lines across the top, and, while the cage surges, a ring of rising
 * sparks on the floor.
 */
public final class warding extends EntityRenderer<cage> {
    /** Half the cage's width, in blocks. */
    private static final float HALF = 1.8f;
    private static final float HEIGHT = 3.4f;
    private static final float STEP = 0.22f; // spacing between flames, in blocks
    /** Divisions along each face. */
    private static final int GAPS = 4;
    /**
     * The tick count last drawn, kept for each cage this renderer draws. A cage not yet drawn has none, so its
     * first render always spawns particles.
     */
    private final Map<cage, Integer> sparks = new WeakHashMap<>();

    public warding(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(cage entity) {
        return assets.texture("effect/ritual_white");
    }

    @Override
    public void m_7392_(cage entity, float yaw, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // spark once per tick, however many frames render it
        Integer sparked = this.sparks.put(entity, entity.f_19797_);
        if (sparked != null && sparked == entity.f_19797_) return;
        float surge = omen.surge(omen.age(entity, partialTicks));
        // a surging cage fills in more of its flames
        int every = surge > 0.3f ? 2 : 4;
        int cadence = entity.f_19797_; // shifts each tick, so the gaps move along
        int seq = 0;
        // 3.6 / 0.22 rounds to 16 segments, giving 17 points per edge with both corners included.
        int around = Math.round(2 * HALF / STEP);
        // 3.4 / 0.22 rounds to 15. Bar points run from 1 to 14, so they do not repeat the base and
        // top rings.
        int rise = Math.round(HEIGHT / STEP);
        float span = HALF * 2;
        float face = span / GAPS; // spacing of the bars along a face
        // base and top rings
        for (float height : new float[]{0, HEIGHT}) {
            for (int i = 0; i <= around; i++) {
                float p = -HALF + i * span / around;
                // The four calls draw the same edge point turned 90 degrees for each wall: (p,
                // -HALF), (HALF, p), (-p, HALF), (-HALF, -p). seq steps by 4 to give each its own
                // phase.
                if ((seq + cadence) % every == 0) spark(entity, p, height, -HALF, 0);
                if ((seq + 1 + cadence) % every == 0) spark(entity, HALF, height, p, 0);
                if ((seq + 2 + cadence) % every == 0) spark(entity, -p, height, HALF, 0);
                if ((seq + 3 + cadence) % every == 0) spark(entity, -HALF, height, -p, 0);
                seq += 4;
            }
        }
        // vertical bars on each face
        for (int side = 0; side < GAPS; side++) {
            // Bars sit at -1.8, -0.9, 0 and 0.9 along each face; the last corner comes from the
            // next face's rotation.
            float p = -HALF + side * face;
            for (int i = 1; i < rise; i++) {
                float height = i * HEIGHT / rise;
                if ((seq + cadence) % every == 0) spark(entity, p, height, -HALF, 0);
                if ((seq + 1 + cadence) % every == 0) spark(entity, HALF, height, p, 0);
                if ((seq + 2 + cadence) % every == 0) spark(entity, -p, height, HALF, 0);
                if ((seq + 3 + cadence) % every == 0) spark(entity, -HALF, height, -p, 0);
                seq += 4;
            }
        }
        // lines across the top, between the edges already drawn
        for (int side = 1; side < GAPS; side++) {
            for (int i = 1; i < around; i++, seq++) {
                // Lines run along z at x = -0.9, 0 and 0.9. They skip the two end points, which
                // the rings already draw.
                if ((seq + cadence) % every == 0) spark(entity, -HALF + side * face, HEIGHT, -HALF + i * span / around, 0);
            }
        }
        // while surging, a ring of rising sparks on the floor inside the cage
        if (surge > 0.001f) {
            for (int i = 0; i < 24; i++) {
                int side = i / 6;
                float reach = 1.3f;
                // Six points per side, from -5/6 to 5/6 in steps of 1/3, scaled to 1.3 blocks so
                // they sit inside the 1.8-block walls.
                float along = (i % 6 + 0.5f) / 3f - 1f;
                float x = (side == 0 ? along : side == 1 ? 1f : side == 2 ? -along : -1f) * reach;
                float z = (side == 0 ? -1f : side == 1 ? along : side == 2 ? 1f : -along) * reach;
                // Half the ring fires each tick, alternating with the tick count.
                if ((i + cadence) % 2 != 0) continue;
                // Upward speed grows with surge: 0.05 with no surge and 0.13 at a surge of 1.
                spark(entity, x, 0.10f, z, 0.05f + surge * 0.08f);
            }
        }
    }

    private static void spark(cage entity, float x, float y, float z, double rise) {
        Particle flame = Minecraft.m_91087_().f_91061_.m_107370_(ParticleTypes.f_123744_,
                entity.m_20185_() + x, entity.m_20186_() + y, entity.m_20189_() + z, 0, rise, 0);
        // The null check covers the case where no particle is returned.
        if (flame != null) flame.m_6569_(1.1f);
    }
}
