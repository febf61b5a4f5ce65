// Stand-in for Minecraft's DoorBlock: a two-block door that opens and closes, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;
    public static final BooleanProperty f_52729_ = BlockStateProperties.POWERED;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_;

    public DoorBlock(Properties properties) { super(properties.m_60955_()); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52730_, f_52726_, f_52727_, f_52729_);
    }

    // A thin panel on the side the door faces when closed, turned a quarter when open.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction side = state.m_61143_(f_52726_);
        if (state.m_61143_(f_52727_)) side = side.m_122427_();
        return panel(side, 3);
    }

    static VoxelShape panel(Direction side, double thickness) {
        return switch (side) {
            case NORTH -> m_49796_(0, 0, 0, 16, 16, thickness);
            case SOUTH -> m_49796_(0, 0, 16 - thickness, 16, 16, 16);
            case WEST -> m_49796_(0, 0, 0, thickness, 16, 16);
            case EAST -> m_49796_(16 - thickness, 0, 0, 16, 16, 16);
            case DOWN -> m_49796_(0, 0, 0, 16, thickness, 16);
            case UP -> m_49796_(0, 16 - thickness, 0, 16, 16, 16);
        };
    }
}
