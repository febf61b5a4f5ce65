// Stand-in for Minecraft's BlockEntityRenderer: draws a block entity; the view distance decides when it is skipped.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    // blocks from the camera within which it draws
    default int m_142163_() {
        return 64;
    }
}
