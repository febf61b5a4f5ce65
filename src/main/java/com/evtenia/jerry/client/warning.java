/*
 * A render layer that redraws a wolf's model with the angry-face texture and a dye-tinted collar
 * whenever active finds a matching companion. The test searches nearby companion entities on every
 * frame, for every wolf this layer is attached to.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.entity.companion;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/**
 * The angry face and collar, drawn over a tamed wolf as a layer while a nearby companion
 * of the same owner is warning it. The check runs every frame.
 */
public final class warning extends RenderLayer<Wolf, WolfModel<Wolf>> {
    private static final ResourceLocation FACE =
            new ResourceLocation("textures/entity/wolf/wolf_angry.png");
    private static final ResourceLocation COLLAR =
            new ResourceLocation("textures/entity/wolf/wolf_collar.png");

    public warning(RenderLayerParent<Wolf, WolfModel<Wolf>> parent) {
        super(parent);
    }

    /** Whether a living companion of the same owner within four blocks is warning this wolf. */
    public static boolean active(Wolf wolf) {
        // Any failed check on the wolf itself ends the test before the entity search runs.
        if (!wolf.m_6084_() || wolf.m_6162_() || wolf.m_20145_() || !wolf.m_21824_()) return false;
        var owner = wolf.m_21805_();
        // The search box is the wolf's own box grown by 4 blocks. A companion must not be a
        // monster, must name this wolf's m_19879_ value as its warningTarget, and must have the
        // same owner. equals is called on the wolf's owner, so a companion with no owner simply
        // fails to match.
        if (owner == null || wolf.m_9236_().m_6443_(companion.class, wolf.m_20191_().m_82400_(4),
                dog -> dog.m_6084_() && !dog.monster()
                        && dog.warningTarget() == wolf.m_19879_()
                        && owner.equals(dog.m_21805_())).isEmpty()) return false;
        return true;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, Wolf wolf,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        if (!active(wolf)) return;
        int overlay = LivingEntityRenderer.m_115338_(wolf, 0f); // no white flash
        // The face is drawn untinted, with full color and alpha.
        this.m_117386_().m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(FACE)),
                packedLight, overlay, 1f, 1f, 1f, 1f);
        // the collar is tinted with the wolf's own dye
        float[] dye = wolf.m_30428_().m_41068_();
        this.m_117386_().m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(COLLAR)),
                packedLight, overlay, dye[0], dye[1], dye[2], 1f);
    }
}
