/*
 * Tests whether lit candles ring a point and finds the nearest dropped item they ring. intact
 * gathers candles from 1 below to 4 above the centre in a 13 by 13 area and turns each into an
 * angle around the centre. It accepts only when there are at least four and no gap between
 * neighbouring angles reaches the limit. offering runs intact on the centre derived for each
 * candidate item.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Checks that lit candles surround a dropped offering item. */
public final class containment {
    private containment() {
    }

    public static boolean intact(ServerLevel level, BlockPos center) {
        if (!level.m_46805_(center) || !level.m_6857_().m_61937_(center)) return false;
        HashSet<Long> chunks = new HashSet<>();
        ArrayList<Double> angles = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-6, -1, -6), center.m_7918_(6, 4, 6))) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            int dx = pos.m_123341_() - center.m_123341_(), dz = pos.m_123343_() - center.m_123343_();
            // Squared horizontal distance must be 2 to 50: dx 1, dz 1 gives 2 and counts, dx 1, dz
            // 0 gives 1 and dx 6, dz 6 gives 72, both skipped. Candles sharing a ChunkPos.m_45589_
            // key of x and z add one angle.
            if (dx * dx + dz * dz < 2 || dx * dx + dz * dz > 50 || !state.m_204336_(BlockTags.f_144265_)
                    || !state.m_61138_(CandleBlock.f_152791_)
                    || !state.m_61143_(CandleBlock.f_152791_)
                    || !chunks.add(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()))) continue;
            angles.add(Math.atan2(dz, dx));
        }
        if (angles.size() < 4) return false;
        angles.sort(Double::compare);
        // Every gap between neighbouring candles must be smaller than half a turn.
        for (int i = 0; i < angles.size(); i++) {
            // The last angle wraps to the first plus a full turn. Four candles at 0, 90, 180 and
            // 270 degrees leave quarter-turn gaps and pass; candles all on one side leave a wrap
            // gap of half a turn or more and fail.
            double next = i + 1 < angles.size() ? angles.get(i + 1) : angles.get(0) + Math.PI * 2.0;
            if (next - angles.get(i) >= 3.1405926535897932) return false;
        }
        return true;
    }

    public static BlockPos center(ServerLevel level, ItemEntity item) {
        BlockPos location = item.m_20183_();
        // Uses the item's own position when the tested shape there is empty, otherwise the
        // position from m_7494_.
        return level.m_8055_(location).m_60812_(level, location).m_83281_()
                ? location : location.m_7494_();
    }

    public static ItemEntity offering(ServerLevel level, BlockPos center) {
        List<ItemEntity> candles = level.m_6443_(ItemEntity.class, new AABB(center).m_82377_(12, 4, 12),
                item -> item.m_6084_() && item.m_32055_().m_150930_(Items.f_42500_)
                        && item.m_20096_() && intact(level, center(level, item)));
        // Picks the nearest by m_123331_ to the given centre, or null when none qualifies; each
        // candidate costs a full intact scan.
        return candles.stream().min(Comparator.comparingDouble(item ->
                item.m_20183_().m_123331_(center))).orElse(null);
    }
}
