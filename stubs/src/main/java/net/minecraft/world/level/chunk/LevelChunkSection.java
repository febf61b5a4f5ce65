// Stand-in for Minecraft's LevelChunkSection: the block states of one 16-block cube of a chunk, for running the mod without the game.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) { this.states = states; }

    public BlockState m_62982_(int x, int y, int z) { return states.m_63087_(x, y, z); }

    // Sets a state by section-local coordinates and returns the one it replaced.
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return states.set(x, y, z, state); }

    public boolean m_188008_() { return states.all(BlockState::m_60795_); }
}
