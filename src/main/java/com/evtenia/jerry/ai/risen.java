/*
 * Spawns marked remains at five fixed offsets around a center, each when the lure counter hits its
 * own value, and records their UUIDs in a list under "Risen" so clear can remove them. tick picks
 * the rows whose lure value matches. raise tries fallback spots around each offset, and raiseAt
 * searches heights, spawns the entity and records it.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.jerry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;

/**
 * Raises marked remains around a center point at fixed lure ticks and keeps their ids so they
 * can be cleared again.
 */
public final class risen {
    static final String KEY = "Risen";

    /**
     * Each row holds an x offset, a z offset and the lure value at which that row rises. Rows 2
     * and 4 share 241, so one call can raise two.
     */
    private static final double[][] RISING = {
            {-2.28, 1.26, 232}, {-0.75, 2.57, 240}, {-2.72, -0.96, 241},
            {2.1, -0.5, 242}, {0.0, -2.18, 241}
    };
    /**
     * Collar colour for each row, indexed in the same order as RISING.
     */
    private static final DyeColor[] COLLARS = {
            DyeColor.BLUE, DyeColor.RED, DyeColor.GREEN, DyeColor.YELLOW, DyeColor.PURPLE
    };

    private risen() {}

    /**
     * A row rises only when lure equals its value exactly, so a skipped lure value never raises
     * that row.
     */
    public static void tick(ServerLevel level, BlockPos center, CompoundTag state,
                            performer pickles, int lure) {
        for (int i = 0; i < RISING.length; i++)
            if (lure == (int) RISING[i][2]) raise(level, center, state, i);
    }

    private static void raise(ServerLevel level, BlockPos center, CompoundTag state, int index) {
        // Tries the exact offset first, then the four side neighbours, then the four diagonals,
        // and stops at the first success. If all nine fail, nothing is raised and nothing is
        // retried.
        int[][] spots = {{0, 0}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (var spot : spots)
            if (raiseAt(level, center, state, index, spot[0], spot[1])) return;
    }

    private static boolean raiseAt(ServerLevel level, BlockPos center, CompoundTag state, int index, int dx, int dz) {
        final double x = center.m_123341_() + 0.5 + RISING[index][0] + dx;
        final double z = center.m_123343_() + 0.5 + RISING[index][1] + dz;
        // Takes the highest y from 2 above to 3 below the center where the block below passes
        // m_60783_ upward and the feet block's shape is empty.
        for (int dy = 2; dy >= -3; dy--) {
            var feet = BlockPos.m_274561_(x, center.m_123342_() + dy, z);
            if (!level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                    || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()) continue;
            // Off-center spots are skipped when marked remains already stand there.
            if (dx != 0 || dz != 0) {
                var floor = new AABB(x - 0.4, feet.m_123342_() - 0.2, z - 0.4,
                        x + 0.4, feet.m_123342_() + 1, z + 0.4);
                if (!level.m_6443_(remains.class, floor, item -> item.mark() == remains.RISEN_MARK).isEmpty())
                    continue;
            }

            // A failed creation or a failed add returns false, so raise moves on to the next spot.
            var risen = jerry.REMAINS.get().m_20615_(level);
            if (risen == null) return false;
            risen.mark(remains.RISEN_MARK);
            risen.m_20242_(true);
            // Row 0 is the only one raised with cub false. The value passed to m_146922_ is index
            // times 73.
            risen.cub(index != 0);
            risen.collar(COLLARS[index]);
            risen.m_6034_(x, feet.m_123342_(), z);
            risen.m_146922_(index * 73);
            if (!level.m_7967_(risen)) return false;

            // The list is read with element type 11, appended to and written back, so the UUID is
            // kept even when the list was created fresh.
            var list = state.m_128437_(KEY, 11);
            list.add(NbtUtils.m_129226_(risen.m_20148_()));
            state.m_128365_(KEY, list);
            level.m_8767_(ParticleTypes.f_123746_, x, feet.m_123342_() + 0.2, z,
                    6, 0.25, 0.1, 0.25, 0.02);
            level.m_6263_(null, x, feet.m_123342_(), z,
                    SoundEvents.f_12404_, SoundSource.HOSTILE, 1.0f, 0.7f);
            return true;
        }
        return false;
    }

    /**
     * Discards only entities that resolve by UUID and still carry mark 13. The key is removed
     * anyway, so unresolved UUIDs are forgotten.
     */
    public static void clear(ServerLevel level, CompoundTag state) {
        for (Tag item : state.m_128437_(KEY, 11))
            if (level.m_8791_(NbtUtils.m_129233_(item)) instanceof remains risen
                    && risen.mark() == remains.RISEN_MARK) risen.m_146870_();
        state.m_128473_(KEY);
    }
}
