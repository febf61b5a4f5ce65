// Stand-in for Minecraft's BakedModel (with Forge's extra lookups): a block model's quads per face and its render layers.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    // a model with no quads, drawn in no layer
    BakedModel EMPTY = (state, side, random) -> List.of();

    // quads on a face, or the unculled ones for a null face
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    // quads of one layer
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                     RenderType layer) {
        return m_213637_(state, side, random);
    }

    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    // the layers the model draws in; none when it has no quads on any face
    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        if (!m_213637_(state, null, random).isEmpty()) return List.of(RenderType.m_110463_());
        for (Direction face : Direction.values())
            if (!m_213637_(state, face, random).isEmpty()) return List.of(RenderType.m_110463_());
        return List.of();
    }
}
