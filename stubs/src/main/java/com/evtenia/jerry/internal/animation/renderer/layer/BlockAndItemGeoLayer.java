// Stand-in for the animation library's BlockAndItemGeoLayer: asks which item each bone holds and renders it at the bone's pivot (drawing does nothing).
package com.evtenia.jerry.internal.animation.renderer.layer;

import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.renderer.GeoRenderer;
import com.evtenia.jerry.internal.animation.util.RenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

public class BlockAndItemGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public BlockAndItemGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    // The stack held by bone, or null for none.
    protected ItemStack getStackForBone(GeoBone bone, T animatable) {
        return null;
    }

    // Draws the stack at the current pose; drawing does nothing here.
    protected void renderStackForBone(PoseStack pose, GeoBone bone, ItemStack stack, T animatable,
                                      MultiBufferSource buffers, float partialTick, int packedLight, int packedOverlay) {
    }

    @Override
    public void renderForBone(PoseStack pose, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource buffers,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ItemStack stack = getStackForBone(bone, animatable);
        if (stack == null || stack.m_41619_()) return;
        pose.m_85836_();
        RenderUtils.translateToPivotPoint(pose, bone);
        renderStackForBone(pose, bone, stack, animatable, buffers, partialTick, packedLight, packedOverlay);
        pose.m_85849_();
    }
}
