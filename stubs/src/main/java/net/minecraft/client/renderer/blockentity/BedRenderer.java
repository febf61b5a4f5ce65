// Stand-in for Minecraft's BedRenderer: the bed block entity renderer; draws nothing.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BedBlockEntity;

public class BedRenderer implements BlockEntityRenderer<BedBlockEntity> {
    public BedRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(BedBlockEntity bed, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
