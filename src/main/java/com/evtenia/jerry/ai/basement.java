/*
 * Furnishes the ritual basement by rewriting block states in a plan map, and applies the same
 * rewrite to a live region. furnish converts one block type into another while keeping its
 * properties, lights candles, and puts a level 8 light block in the air above each one. refreshMap
 * snapshots the room, runs furnish on a copy and writes back only the cells that changed.
 */
package com.evtenia.jerry.ai;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

final class basement {
    private basement() {}
    static void furnish(Map<BlockPos, BlockState> plan, BlockPos center) {
        // Iterates a copy so puts into plan do not disturb the loop; only cells within 8 on x, 7
        // on z and 1 to 4 above the center are touched.
        for (var source : Map.copyOf(plan).entrySet()) {
            BlockPos pos = source.getKey(), local = pos.m_121996_(center);
            if (Math.abs(local.m_123341_()) > 8 || Math.abs(local.m_123343_()) > 7
                    || local.m_123342_() < 1 || local.m_123342_() > 4) continue;
            BlockState value = source.getValue();
            if (value.m_60713_(Blocks.f_220852_)) plan.put(pos, Blocks.f_50661_.m_152465_(value));
            else if (value.m_60713_(Blocks.f_152523_)) {
                plan.put(pos, value.m_61124_(CandleBlock.f_152791_, true));
                BlockPos light = pos.m_7494_();
                BlockState lightZone = plan.get(light);
                // The light goes only into a cell the plan already holds as air; cells outside the
                // plan are left untouched.
                if (lightZone != null && lightZone.m_60795_()) plan.put(light,
                        Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 8));
            }
        }
    }

    static void refreshMap(ServerLevel level, BlockPos center) {
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        // The snapshot reaches y 5 so that a candle at y 4 has its light cell in the map.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, 1, -7), center.m_7918_(8, 5, 7)))
            before.put(pos.m_7949_(), level.m_8055_(pos));
        Map<BlockPos, BlockState> after = new LinkedHashMap<>(before);
        furnish(after, center);
        after.forEach((pos, state) -> {
            // Cells with block entities are skipped; flag 2 sends the change to clients without
            // neighbour updates.
            if (!state.equals(before.get(pos)) && level.m_7702_(pos) == null)
                level.m_7731_(pos, state, 2);
        });
    }

}
