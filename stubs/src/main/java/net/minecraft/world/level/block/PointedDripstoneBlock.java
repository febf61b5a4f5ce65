// Stand-in for Minecraft's PointedDripstoneBlock: one segment of a dripstone spike, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PointedDripstoneBlock extends Block {
    public static final DirectionProperty f_154009_ = BlockStateProperties.VERTICAL_DIRECTION;
    public static final EnumProperty<DripstoneThickness> f_154010_ = BlockStateProperties.DRIPSTONE_THICKNESS;

    public PointedDripstoneBlock(Properties properties) {
        super(properties.m_60955_());
        m_49959_(m_49966_().m_61124_(f_154010_, DripstoneThickness.TIP));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_154009_, f_154010_, BlockStateProperties.WATERLOGGED);
    }

    // Thinner toward the tip.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        double half = switch (state.m_61143_(f_154010_)) {
            case TIP_MERGE, TIP -> 3;
            case FRUSTUM -> 4;
            case MIDDLE -> 5;
            case BASE -> 6;
        };
        // Every segment here spans the full height at the centre, unlike Minecraft, where a tip is
        // shorter and each shape is shifted by the block's random offset.
        return m_49796_(8 - half, 0, 8 - half, 8 + half, 16, 8 + half);
    }
}
