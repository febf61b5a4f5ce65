// Stand-in for Minecraft's DoorBlock: a two-block door that opens and closes, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps no hinge in its state, unlike Minecraft's door, so the collision panel of an open door
 * here always turns clockwise rather than by hinge side.
 */
public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;
    public static final BooleanProperty f_52729_ = BlockStateProperties.POWERED;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_;

    public DoorBlock(Properties properties) {
        super(properties.m_60955_());
        m_49959_(m_49966_().m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52730_, f_52726_, f_52727_, f_52729_);
    }

    // Whether the door at a position can be opened by hand (every door here but iron ones).
    public static boolean m_52745_(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof DoorBlock && !state.m_60713_(Blocks.f_50166_);
    }

    // Opens or closes both halves.
    public void m_153165_(Entity opener, Level level, BlockState state, BlockPos pos, boolean open) {
        // Sets both halves itself and plays no sound or game event, unlike Minecraft, where this
        // call sets only this half, makes a sound and event, and the other half follows through
        // neighbour updates.
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60713_(this)) level.m_7731_(other, otherState.m_61124_(f_52727_, open), 10);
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
