// Stand-in for Minecraft's LevelReader: read access to a level's blocks, heights, chunks and collisions, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess m_46865_(BlockPos pos);

    boolean m_46749_(BlockPos pos);

    int m_6924_(Heightmap.Types type, int x, int z);

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    boolean m_45527_(BlockPos pos);

    boolean m_45772_(AABB box);

    boolean m_46855_(AABB box);

    DimensionType m_6042_();

    boolean m_5776_();
}
