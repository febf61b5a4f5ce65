/*
 * Renders tom through the GeoEntityRenderer base with a feline model. While the entity reports
 * positive listening ticks, it then draws a cue icon above the head in a separate pass that uses
 * its own pushed pose.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.internal.animation.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class portrait extends GeoEntityRenderer<tom> {
    public portrait(EntityRendererProvider.Context manager) {
        super(manager, new feline());
        f_114477_ = 0.45F;
    }

    @Override
    public boolean m_6512_(tom entity) {
        return false;
    }

    @Override
    public void m_7392_(tom entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The model is always drawn. The icon is an extra pass added only while listeningTicks is
        // above zero.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        if (entity.listeningTicks() <= 0) {
            return;
        }
        pose.m_85836_();
        // Lifts the icon 0.45 above the entity's height. It then applies the rotation taken from
        // f_114476_ and a 180° turn about the vertical axis before scaling down to 0.6.
        pose.m_85837_(0D, entity.m_20206_() + 0.45D, 0D);
        pose.m_252781_(f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));
        pose.m_85841_(0.6F, 0.6F, 0.6F);
        float age = cues.age(entity, partialTick);
        // Cue 3 draws the speaker icon. Any other cue draws the reaction icon, whose flag is true
        // only for cue 2.
        if (entity.cue() == 3) {
            icons.speaker(pose, buffers, age);
        } else {
            icons.reaction(pose, buffers, entity.cue() == 2, age);
        }
        pose.m_85849_();
    }
}
