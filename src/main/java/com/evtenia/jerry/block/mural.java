/*
 * An unbreakable wall picture that glows, faces one of the horizontal directions and carries a
 * block entity. The block entity's only behaviour of its own is a render box wider than the block.
 * This lets the picture keep drawing when the block itself is off screen.
 */
package com.evtenia.jerry.block;

import com.evtenia.jerry.jerry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;

public final class mural extends BaseEntityBlock {

    /**
     * Reuses the horizontal facing property, so the state only ever holds north, south, east or
     * west.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public mural() {
        // Hardness -1 makes the block unbreakable, and the light function returns 7 for every
        // state.
        super(Properties.m_60926_(Blocks.f_50069_).m_60913_(-1, 3600000).m_60953_(state -> 7));
        m_49959_(m_49966_().m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to
        // appear.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new Tile(pos, state);
    }

    public static final class Tile extends BlockEntity {

        public Tile(BlockPos pos, BlockState state) {
            // MURAL_TILE must already be registered, since get() reads the registered type.
            super(jerry.MURAL_TILE.get(), pos, state);
        }

        /** Widened so the picture keeps rendering beyond the block itself. */
        @Override
        public AABB getRenderBoundingBox() {
            // For a block at 0,0,0 this gives a box from -3,-2,-3 to 4,3,4.
            return new AABB(m_58899_()).m_82377_(3, 2, 3);
        }
    }
}
