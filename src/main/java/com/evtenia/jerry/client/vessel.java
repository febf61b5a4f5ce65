/*
 * Renders the ferry's hull model with a fixed culling box, a brightened light sample and a slow
 * sway on two axes. When the local player rides it in first person, it also clears a region of the
 * hull around the camera. The camera offset is worked out before the pose is turned, in the same
 * yaw frame the model uses, and passed to the model draw together with a radius.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.ferry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client rendering for the ferry. The ship rocks gently, and when its rider looks out in
 * first person the hull is cleared around their eyes.
 */
public final class vessel extends EntityRenderer<ferry> {
    /**
     * A box around the hull, relative to the ship, placed at the ship's position for frustum
     * tests. The ship is drawn while any part of this box is in view.
     */
    private static final AABB RENDER_BOUNDS = new AABB(-9.8, -0.6, -9.8, 9.8, 9.6, 9.8);
    /** How much of the hull turns clear around a first-person rider's eyes. */
    private static final float CLEAR_AROUND_EYES = 0.80f;

    public vessel(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 4.5F;
    }

    @Override
    public ResourceLocation m_5478_(ferry entity) {
        return assets.texture("entity/ship");
    }

    @Override
    public boolean m_5523_(ferry entity, Frustum frustum, double camX, double camY, double camZ) {
        // Both the entity's distance check and the frustum test on the fixed box must pass.
        return entity.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(RENDER_BOUNDS.m_82383_(entity.m_20182_()));
    }

    @Override
    public void m_7392_(ferry entity, float yaw, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // shared lighting sample above the deck, with block light floored at 9
        packedLight = atmosphere.lightAt(entity.m_9236_(), entity.m_20318_(partialTicks).m_82520_(0, 2, 0), packedLight);
        // Sky light is kept unchanged; for example, block 4 with sky 15 becomes block 9 with sky
        // 15.
        packedLight = LightTexture.m_109885_(Math.max(9, LightTexture.m_109883_(packedLight)),
                LightTexture.m_109894_(packedLight));
        Minecraft mc = Minecraft.m_91087_();
        // True only when the local player is riding this ship and the camera is in first person.
        boolean firstPerson = mc.f_91074_ != null && mc.f_91074_.m_20202_() == entity
                && mc.f_91066_.m_92176_().m_90612_();
        // the camera position in the ship's local, yaw-aligned space
        Vec3 clearAt = firstPerson
                ? mc.f_91063_.m_109153_().m_90583_()
                    .m_82546_(entity.m_20318_(partialTicks))
                    .m_82524_((float) Math.toRadians(yaw - 180f))
                : null;
        poseStack.m_85836_();
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180f - yaw));
        float t = entity.f_19797_ + partialTicks;
        // Two slow sways run at different rates, the second with a phase offset, at 1.6 and 1.1
        // degrees. Turning by 180 - yaw first matches the yaw - 180 used for the clear point.
        poseStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(Mth.m_14031_(t * 0.045f) * 1.6f));
        poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(Mth.m_14031_(t * 0.031f + 1.0f) * 1.1f));
        // Outside first person the position and radius are all zero, so nothing is cleared.
        choreography.get("ship").renderStill(
                poseStack.m_85850_(), buffer.m_6299_(lighting.hull(m_5478_(entity))),
                packedLight,
                clearAt == null ? 0f : (float) clearAt.f_82479_,
                clearAt == null ? 0f : (float) clearAt.f_82480_,
                clearAt == null ? 0f : (float) clearAt.f_82481_,
                clearAt == null ? 0f : CLEAR_AROUND_EYES);
        // Popping before the base call keeps the hull rotations out of whatever the base renderer
        // draws.
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }
}
