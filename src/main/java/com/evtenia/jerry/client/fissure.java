/*
 * Renderer for rift entities that draws nothing, since its render method is empty; only the
 * texture lookup and the constructor's setting of f_114477_ to 0 have any effect.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.entity.rift;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class fissure extends EntityRenderer<rift> {
    public fissure(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0;
    }

    @Override
    public ResourceLocation m_5478_(rift entity) {
        return assets.texture("effect/ritual_white");
    }

    @Override
    public void m_7392_(rift entity, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
    }
}
