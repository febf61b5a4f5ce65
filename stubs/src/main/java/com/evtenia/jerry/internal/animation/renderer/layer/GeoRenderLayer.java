// Stand-in for the animation library's GeoRenderLayer: an extra pass called for each bone as the renderer walks the model.
package com.evtenia.jerry.internal.animation.renderer.layer;

import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.renderer.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public abstract class GeoRenderLayer<T extends GeoAnimatable> {
    protected final GeoRenderer<T> renderer;

    public GeoRenderLayer(GeoRenderer<T> renderer) {
        this.renderer = renderer;
    }

    // pose is in the bone's space; the default does nothing.
    public void renderForBone(PoseStack pose, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource buffers,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    }
}
