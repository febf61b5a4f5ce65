// Stand-in for Minecraft's CandleBlock: one to four candles, lit or not, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gives every candle state the same box, unlike Minecraft, where the shape depends on how many
 * candles there are.
 */
public class CandleBlock extends AbstractCandleBlock {
    public static final IntegerProperty f_152790_ = BlockStateProperties.CANDLES;
    public static final BooleanProperty f_152791_ = BlockStateProperties.LIT;

    public CandleBlock(Properties properties) {
        // Three light per lit candle.
        super(properties.m_60955_().m_60953_(state -> state.m_61143_(f_152791_) ? 3 * state.m_61143_(f_152790_) : 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_152790_, f_152791_, BlockStateProperties.WATERLOGGED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_49796_(5, 0, 5, 11, 6, 11);
    }
}
