// Stand-in for Minecraft's EntityBlock: a block that carries a block entity, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    // The block entity a newly placed state gets, or null.
    BlockEntity m_142194_(BlockPos pos, BlockState state);
}
