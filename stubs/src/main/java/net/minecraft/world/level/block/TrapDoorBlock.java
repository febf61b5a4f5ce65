// Stand-in for Minecraft's TrapDoorBlock: a trapdoor that opens and closes, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty f_57514_ = BlockStateProperties.f_61446_;

    public TrapDoorBlock(Properties properties) { super(properties.m_60955_()); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, f_57514_, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED);
    }

    // Closed: a thin floor. Open: a thin panel against the side opposite its facing.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(f_57514_) ? DoorBlock.panel(state.m_61143_(f_54117_).m_122424_(), 3)
                : DoorBlock.panel(Direction.DOWN, 3);
    }
}
