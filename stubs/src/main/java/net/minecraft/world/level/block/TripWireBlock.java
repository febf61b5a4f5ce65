// Stand-in for Minecraft's TripWireBlock: a tripwire string joined to its neighbours, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TripWireBlock extends Block {
    public static final BooleanProperty f_57594_ = BlockStateProperties.EAST;
    public static final BooleanProperty f_57596_ = BlockStateProperties.WEST;

    /**
     * Its outline stays the default full block, while the game's tripwire outline is a thin slab
     * at the floor.
     */
    public TripWireBlock(Properties properties) { super(properties.noCollision()); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.POWERED, BlockStateProperties.ATTACHED, BlockStateProperties.DISARMED,
                BlockStateProperties.NORTH, f_57594_, BlockStateProperties.SOUTH, f_57596_);
    }
}
