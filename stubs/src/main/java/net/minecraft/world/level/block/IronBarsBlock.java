// Stand-in for Minecraft's IronBarsBlock: bars or a pane joined to its neighbours on the four sides, for running the mod without the game.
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

/**
 * Bars shaped as a middle post with one arm per joined side; unlike the game's class, which takes
 * occlusion from the properties it is given, this stub always adds m_60955_ to them.
 */
public class IronBarsBlock extends Block {
    public static final BooleanProperty f_52309_ = BlockStateProperties.NORTH;
    public static final BooleanProperty f_52310_ = BlockStateProperties.EAST;
    public static final BooleanProperty f_52311_ = BlockStateProperties.SOUTH;
    public static final BooleanProperty f_52312_ = BlockStateProperties.WEST;

    public IronBarsBlock(Properties properties) { super(properties.m_60955_()); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52309_, f_52310_, f_52312_, f_52311_, BlockStateProperties.WATERLOGGED);
    }

    // A post in the middle with an arm toward each joined side.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = m_49796_(7, 0, 7, 9, 16, 9);
        if (state.m_61143_(f_52309_)) shape = Shapes.m_83110_(shape, m_49796_(7, 0, 0, 9, 16, 9));
        if (state.m_61143_(f_52311_)) shape = Shapes.m_83110_(shape, m_49796_(7, 0, 7, 9, 16, 16));
        if (state.m_61143_(f_52312_)) shape = Shapes.m_83110_(shape, m_49796_(0, 0, 7, 9, 16, 9));
        if (state.m_61143_(f_52310_)) shape = Shapes.m_83110_(shape, m_49796_(7, 0, 7, 16, 16, 9));
        return shape;
    }
}
