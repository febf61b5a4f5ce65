// Stand-in for Minecraft's ChunkAccess: a chunk column's sections, block entities and block entity tags waiting to load, for running the mod without the game.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    // Saved block entities not yet made into objects, by position.
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    protected final int minBuildHeight;

    protected ChunkAccess(ChunkPos pos, int minBuildHeight, LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.minBuildHeight = minBuildHeight;
        this.sections = sections;
    }

    public ChunkPos m_7697_() { return chunkPos; }

    public LevelChunkSection m_183278_(int index) { return sections[index]; }

    protected int sectionIndex(int y) { return (y >> 4) - (minBuildHeight >> 4); }

    public BlockState m_8055_(BlockPos pos) {
        int index = sectionIndex(pos.m_123342_());
        if (index < 0 || index >= sections.length) return null;
        return sections[index].m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    // Positions of the block entities, loaded or pending.
    public Set<BlockPos> m_5928_() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }
}
