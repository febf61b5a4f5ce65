/*
 * Pairs a state-only block with a block entity that stores nothing. Anything that depends on the
 * tone must read the TONE value from the block state.
 */
package com.evtenia.jerry.block;

import com.evtenia.jerry.jerry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** An invisible, unbreakable block carrying a tone in its state. */
public final class nightmare extends BaseEntityBlock {

    /**
     * Three tones, 0 to 2, with new blocks starting at 0.
     */
    public static final IntegerProperty TONE = IntegerProperty.m_61631_("tone", 0, 2);

    public nightmare() {
        // Strength -1 makes it unbreakable, and turning off occlusion keeps the faces of
        // neighbouring blocks drawn beside it.
        super(Properties.m_284310_().m_60913_(-1, 3600000).m_60955_());
        m_49959_(m_49966_().m_61124_(TONE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TONE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Nothing is drawn for any tone; the block only exists in the world and its state.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new Tile(pos, state);
    }

    public static final class Tile extends BlockEntity {

        public Tile(BlockPos pos, BlockState state) {
            // Reads the registered NIGHTMARE_TILE type, so registration must be complete before a
            // tile is made.
            super(jerry.NIGHTMARE_TILE.get(), pos, state);
        }
    }
}
