// Stand-in for Minecraft's HorizontalDirectionalBlock: a block facing one of the four horizontal directions, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;

    protected HorizontalDirectionalBlock(Properties properties) { super(properties); }
}
