/*
 * Keeps these bars only while a closed gibbet claims them. Placing one on the server schedules a
 * tick 100 ticks later. Each tick then either removes the block or schedules the next one.
 */
package com.evtenia.jerry.block;

import com.evtenia.jerry.ai.footprint;
import com.evtenia.jerry.entity.gibbet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class bars extends IronBarsBlock {

    public bars() {
        super(Properties.m_60926_(Blocks.f_50183_).m_222994_());
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // Only the server schedules the tick, so the client's copy never ticks itself.
        if (!level.f_46443_) level.m_186460_(pos, this, 100);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A block counts as owned when any closed gibbet within four blocks lists this position in
        // footprint.bars for its own block position.
        boolean owned = level.m_6443_(gibbet.class, new AABB(pos).m_82400_(4), gibbet -> gibbet.closed()
                && footprint.bars(gibbet.m_20183_()).contains(pos)).size() > 0;
        // Removal also waits for footprint.loaded, so an unowned block survives and keeps retrying
        // every 100 ticks while that check fails.
        if (!owned && footprint.loaded(level, pos)) level.m_7471_(pos, false);
        else level.m_186460_(pos, this, 100);
    }
}
