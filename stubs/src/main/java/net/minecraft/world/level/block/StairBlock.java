// Stand-in for Minecraft's StairBlock: stairs facing one way, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps only facing and waterlogging, with none of the top-half or corner states of Minecraft's
 * stairs, so every stair here is an upright straight one.
 */
public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;

    public StairBlock(Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56841_, BlockStateProperties.WATERLOGGED);
    }

    // A bottom half plus a raised back half on the facing side.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape step = switch (state.m_61143_(f_56841_)) {
            case NORTH -> m_49796_(0, 8, 0, 16, 16, 8);
            case SOUTH -> m_49796_(0, 8, 8, 16, 16, 16);
            case WEST -> m_49796_(0, 8, 0, 8, 16, 16);
            default -> m_49796_(8, 8, 0, 16, 16, 16);
        };
        return Shapes.m_83110_(m_49796_(0, 0, 0, 16, 8, 16), step);
    }
}
