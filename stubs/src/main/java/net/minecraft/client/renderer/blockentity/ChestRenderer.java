// Stand-in for Minecraft's ChestRenderer: the chest block entity renderer; asks the chest how far its lid is open and draws nothing.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public class ChestRenderer implements BlockEntityRenderer<ChestBlockEntity> {
    public ChestRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(ChestBlockEntity chest, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        chest.getOpenNess(partial);
    }
}
