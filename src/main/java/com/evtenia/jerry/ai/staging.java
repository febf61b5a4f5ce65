/*
 * Journals the block edits a scene makes, so they can be undone later. The holder tag keeps an
 * "Edits" list of compounds {Pos: packed BlockPos, Before: block state, After: block state}, one
 * per position. put records a position the first time it changes (keeping the original Before on
 * later puts, and updating After), then sets the block. restore puts every Before back, newest
 * first, but only where the block is still the one the scene placed, so later player edits are
 * kept; the list is then dropped. contains and hasNearbyPlayer read the same list.
 */
package com.evtenia.jerry.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Reversible block edits kept in a scene tag. */
final class staging {
    private static final String EDITS = "Edits";

    private staging() {}

    /**
     * True when the block at pos holds state afterwards. A position outside the build height,
     * unloaded, or holding a block entity is never changed (false), so a scene cannot destroy a
     * container. A block that already has the state counts as success and, when new, is not
     * journalled, since there is nothing to undo.
     */
    static boolean put(ServerLevel level, CompoundTag holder, BlockPos pos, BlockState state) {
        if (level.m_151570_(pos) || !level.m_46805_(pos)) return false;
        BlockState before = level.m_8055_(pos);
        CompoundTag row = row(holder, pos);
        if (before.equals(state)) {
            if (row != null) row.m_128365_("After", NbtUtils.m_129202_(state));
            return true;
        }
        if (level.m_7702_(pos) != null) return false;
        level.m_7731_(pos, state, 3);
        BlockState placed = level.m_8055_(pos);
        if (placed.equals(before)) return false;
        // Flag 3 updates neighbours and clients; the row is written once the change has landed.
        if (row == null) {
            ListTag edits = holder.m_128437_(EDITS, 10);
            row = new CompoundTag();
            row.m_128356_("Pos", pos.m_121878_());
            row.m_128365_("Before", NbtUtils.m_129202_(before));
            edits.add(row);
            holder.m_128365_(EDITS, edits);
        }
        row.m_128365_("After", NbtUtils.m_129202_(placed));
        return placed.equals(state);
    }

    /**
     * Newest rows first, so a position journalled twice ends at its oldest Before. A cell is put
     * back only while it still holds the After block (any state of it) and no block entity.
     */
    static void restore(ServerLevel level, CompoundTag holder) {
        ListTag edits = holder.m_128437_(EDITS, 10);
        for (int i = edits.size() - 1; i >= 0; i--) {
            CompoundTag row = edits.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(row.m_128454_("Pos"));
            if (level.m_151570_(pos)) continue;
            // The chunk is fetched first so the restore also works where no player is near.
            level.m_46865_(pos);
            BlockState before = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), row.m_128469_("Before"));
            BlockState after = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), row.m_128469_("After"));
            BlockState current = level.m_8055_(pos);
            if (!row.m_128441_("After") || current.equals(before)
                    || !current.m_60713_(after.m_60734_()) || level.m_7702_(pos) != null) continue;
            level.m_7731_(pos, before, 3);
        }
        holder.m_128473_(EDITS);
    }

    static boolean contains(CompoundTag holder, BlockPos pos) {
        return row(holder, pos) != null;
    }

    /**
     * True when any player of this level is within radius blocks of the centre of any journalled
     * position.
     */
    static boolean hasNearbyPlayer(ServerLevel level, CompoundTag holder, int radius) {
        ListTag edits = holder.m_128437_(EDITS, 10);
        double limit = (double) radius * radius;
        for (ServerPlayer player : level.m_6907_()) {
            for (int i = 0; i < edits.size(); i++) {
                Vec3 center = Vec3.m_82512_(BlockPos.m_122022_(edits.m_128728_(i).m_128454_("Pos")));
                if (player.m_20238_(center) <= limit) return true;
            }
        }
        return false;
    }

    /** The row journalling pos, or null. */
    private static CompoundTag row(CompoundTag holder, BlockPos pos) {
        ListTag edits = holder.m_128437_(EDITS, 10);
        long packed = pos.m_121878_();
        for (int i = 0; i < edits.size(); i++) {
            CompoundTag row = edits.m_128728_(i);
            if (row.m_128454_("Pos") == packed) return row;
        }
        return null;
    }
}
