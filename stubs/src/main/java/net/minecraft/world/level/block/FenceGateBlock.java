// Stand-in for Minecraft's FenceGateBlock: a fence gate that opens and closes, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty f_53341_ = BlockStateProperties.f_61446_;

    public FenceGateBlock(Properties properties) { super(properties.m_60955_()); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, f_53341_, BlockStateProperties.POWERED);
    }

    // Closed gates block along their axis, one and a half blocks high; open ones let everything through.
    @Override
    public VoxelShape collisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.m_61143_(f_53341_)) return Shapes.m_83040_();
        return state.m_61143_(f_54117_).m_122434_() == net.minecraft.core.Direction.Axis.Z
                ? m_49796_(0, 0, 6, 16, 24, 10) : m_49796_(6, 0, 0, 10, 24, 16);
    }
}
