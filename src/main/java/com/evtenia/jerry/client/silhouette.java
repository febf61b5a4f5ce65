/*
 * Sends rendered body vertices both to their normal consumer and to a buffer source shared by all
 * instances, under a render type for the given texture, then flushes those copies into its own
 * target. In use, clear the target, call capture for each body during rendering, then call draw.
 * draw binds the target and ends the batch inside an environs.PreparationState scope, which closes
 * even if the flush throws.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Captures a copy of rendered bodies into a separate target. */
final class silhouette implements AutoCloseable {
    final TextureTarget target;
    private static final MultiBufferSource.BufferSource buffers =
            MultiBufferSource.m_109898_(new BufferBuilder(65536));

    silhouette(int width, int height) {
        target = new TextureTarget(width, height, true, Minecraft.f_91002_);
    }

    void clear() {
        target.m_83954_(Minecraft.f_91002_);
    }

    VertexConsumer capture(VertexConsumer body, ResourceLocation texture) {
        // Every vertex written to the returned consumer reaches both body and the captured batch.
        return VertexMultiConsumer.m_86168_(body, buffers.m_6299_(RenderType.m_110458_(texture)));
    }

    void draw() {
        try (environs.PreparationState ignored = new environs.PreparationState()) {
            target.m_83947_(true);
            buffers.m_109911_();
        }
    }

    @Override
    public void close() {
        target.m_83930_();
    }
}
