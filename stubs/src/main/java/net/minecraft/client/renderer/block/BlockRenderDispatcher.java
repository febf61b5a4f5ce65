// Stand-in for Minecraft's BlockRenderDispatcher: a baked model per block state (blocks carry no models here, so they are empty) and single-block drawing, which does nothing.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    // the state's model; one with no quads when none was registered
    public BakedModel m_110910_(BlockState state) {
        return models.computeIfAbsent(state, key -> BakedModel.EMPTY);
    }

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
