/*
 * Adds a candle column to a planned block map: count stacked blocks from feet upward, a lit candle
 * on top with lit as its candle count, and, when warmth is set, one light block beside that
 * candle.
 */
package com.evtenia.jerry.ai;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class candles {
    private candles() {}
    public static void add(Map<BlockPos, BlockState> blocks, BlockPos feet, int count, int lit) { add(blocks, feet, count, lit, true); }
    public static void add(Map<BlockPos, BlockState> blocks, BlockPos feet, int count, int lit, boolean warmth) {
        for (int y = 0; y < count; y++) blocks.put(feet.m_6630_(y), Blocks.f_50661_.m_49966_());
        BlockPos top = feet.m_6630_(count);
        blocks.put(top, Blocks.f_152523_.m_49966_().m_61124_(CandleBlock.f_152790_, lit).m_61124_(CandleBlock.f_152791_, true));
        if (!warmth) return;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos glow = top.m_121945_(direction);
            var previous = blocks.get(glow);
            // Only the first horizontal side that is unset, air or already a light block gets the
            // level-13 light, so other planned blocks are never overwritten.
            if (previous == null || previous.m_60795_() || previous.m_60713_(Blocks.f_152480_)) { blocks.put(glow, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 13)); break; }
        }
    }
}
