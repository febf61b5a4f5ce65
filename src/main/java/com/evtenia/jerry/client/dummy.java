/*
 * Draws each decoy entity with a sculpture model and the FUR texture, turned to match its yaw, and
 * then runs the base renderer.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.decoy;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class dummy extends EntityRenderer<decoy> {
    private final sculpture model;

    public dummy(EntityRendererProvider.Context context) {
        super(context);
        this.model = new sculpture(
                context.m_174027_()
        );
        this.f_114477_ = .35F;
    }

    @Override
    public ResourceLocation m_5478_(decoy decoy) {
        return sculpture.FUR;
    }

    @Override
    public void m_7392_(
            decoy decoy,
            float yaw,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        // When either check holds, neither the model nor the base rendering is drawn.
        if (decoy.m_20145_()
                || sendoff.covers(decoy)) {
            return;
        }
        pose.m_85836_();
        // Rotates by 180 - yaw degrees about Axis.f_252436_, so a yaw of 0 gives 180.
        pose.m_252781_(
                Axis.f_252436_.m_252977_(180F - yaw)
        );
        model.render(pose, buffers, light);
        // The pop comes before super, so the rotation stays confined to the model.
        pose.m_85849_();
        super.m_7392_(
                decoy,
                yaw,
                partial,
                pose,
                buffers,
                light
        );
    }
}
