// Stand-in for Minecraft's BlockEntityRenderDispatcher: block entity renderers by block entity type (registered by the launcher); rendering draws nothing.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    // render: a block entity of a level by its type's renderer, when within the renderer's view distance of the
    // camera; at its position from the camera, with the light at its block. True when it was drawn.
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> boolean render(E blockEntity, float partial, PoseStack pose, MultiBufferSource buffers, Vec3 camera) {
        BlockEntityRenderer<E> renderer = (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
        Level level = blockEntity.m_58904_();
        BlockPos pos = blockEntity.m_58899_();
        if (renderer == null || level == null) return false;
        int range = renderer.m_142163_();
        if (Vec3.m_82512_(pos).m_82557_(camera) >= range * range) return false;
        pose.m_85836_();
        try {
            pose.m_85837_(pos.m_123341_() - camera.f_82479_, pos.m_123342_() - camera.f_82480_, pos.m_123343_() - camera.f_82481_);
            renderer.m_6922_(blockEntity, partial, pose, buffers,
                    LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos)),
                    OverlayTexture.f_118083_);
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }
}
