/*
 * Records the storage blocks a plan places and later checks them against the world, so that a cell
 * is reused or removed only while it still matches its recording. capture turns a plan into a list
 * of entries under KEY, each holding a packed position and a full block state. pristine parses
 * that list back and rejects any entry that is malformed, duplicated or missing its chest partner.
 * It then tests each cell not yet restored through allowsReuse, which relies on pristineCell for
 * the single-cell test. Chest halves are always checked in pairs, with otherHalf deriving the
 * partner state.
 */
package com.evtenia.jerry.ai;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

// Knowledge of which storage blocks the ritual generated, and whether they
// are still exactly as generated, so that reusing or removing them cannot
// touch anything a player has put there.
public final class cupboard {
    /**
     * Key of the scene tag that holds the list capture builds; pristine treats its absence as
     * nothing to check.
     */
    static final String KEY = "GeneratedStorage";

    private cupboard() {}

    /**
     * The three block types counted as generated storage; capture skips every other state, and
     * pristine and pristineCell reject them.
     */
    static boolean generated(BlockState state) {
        return state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_244299_)
                || state.m_60713_(Blocks.f_50718_);
    }

    // The generated storage blocks of a plan, as recorded on the chapter.
    static ListTag capture(Map<BlockPos, BlockState> plan) {
        ListTag result = new ListTag();
        // Entries follow the plan map's iteration order and store the position as a packed long,
        // so pristine can rebuild both position and state and compare states exactly.
        plan.forEach((pos, state) -> {
            if (!generated(state)) return;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", pos.m_121878_());
            entry.m_128365_("State", NbtUtils.m_129202_(state));
            result.add(entry);
        });
        return result;
    }

    // A cell may only be reused when it still holds exactly the generated
    // block with an untouched, empty block entity.
    public static boolean allowsReuse(ServerLevel level, BlockPos pos, BlockState expected) {
        // The cell itself is tested first, so the partner is only examined when this half already
        // matches.
        if (!pristineCell(level, pos, expected)) return false;
        // A large chest is reusable only when its other half too still
        // holds the generated half.
        if (expected.m_60713_(Blocks.f_50087_) && expected.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            // The partner lies one step in the direction ChestBlock.m_51584_ derives from this
            // half's state, the same step pristine uses when pairing recorded halves.
            BlockPos other = pos.m_121945_(ChestBlock.m_51584_(expected));
            return pristineCell(level, other, otherHalf(expected));
        }
        return true;
    }

    private static BlockState otherHalf(BlockState state) {
        // Swaps LEFT and RIGHT; any other type, SINGLE included, maps to LEFT, so both callers
        // only pass a half already known not to be SINGLE.
        return state.m_61124_(ChestBlock.f_51479_,
                state.m_61143_(ChestBlock.f_51479_) == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT);
    }

    // The base test: the cell is loaded, inside the build height and the
    // world border, holds the exact generated state with no fluid, shows no
    // filled slot, and its block entity saves exactly like a fresh one.
    private static boolean pristineCell(ServerLevel level, BlockPos pos, BlockState expected) {
        // Each test short-circuits before the world is read further: an unloaded cell, a cell
        // outside build height or the border, any differing property (a rotated or re-paired chest
        // fails), or any fluid returns false.
        if (!generated(expected) || !level.m_46805_(pos) || level.m_151570_(pos)
                || !level.m_6857_().m_61937_(pos)
                || !level.m_8055_(pos).equals(expected)
                || !level.m_6425_(pos).m_76178_()) return false;
        // For the block whose state carries slot_ boolean properties, one true slot marks the cell
        // as used, even if the block entity would compare equal.
        if (expected.m_60713_(Blocks.f_244299_) && expected.m_61148_().entrySet().stream()
                .anyMatch(entry -> entry.getKey().m_61708_().startsWith("slot_")
                        && Boolean.TRUE.equals(entry.getValue()))) {
            return false;
        }
        // A fresh block entity built from the expected block at the same position is compared by
        // type and by the tags both produce, so any saved difference, such as stored contents,
        // fails the test; the cast relies on every generated block being an EntityBlock.
        BlockEntity actual = level.m_7702_(pos);
        BlockEntity empty = ((EntityBlock) expected.m_60734_()).m_142194_(pos, expected);
        return actual != null && empty != null
                && actual.m_58903_() == empty.m_58903_()
                && actual.m_187482_().equals(empty.m_187482_());
    }

    // The chapter-level test: no recorded storage block has changed since it
    // was generated. `restored` counts the leading recorded positions that
    // were already restored and so are not checked again.
    static boolean pristine(ServerLevel level, CompoundTag scene) {
        // Treats nothing as restored, so the Positions array is never indexed.
        return pristine(level, scene, scene.m_128467_("Positions"), 0);
    }

    static boolean pristine(ServerLevel level, CompoundTag scene,
                            long[] positions, int restored) {
        // With no record there is no generated storage to protect, so the chapter counts as
        // unchanged.
        if (!scene.m_128441_(KEY)) return true;
        // A count outside 0..positions.length is treated as a corrupt record rather than clamped;
        // for example, 5 restored with 3 positions returns false.
        if (restored < 0 || restored > positions.length) return false;
        Tag raw = scene.m_128423_(KEY);
        if (!(raw instanceof ListTag entries)) return false;
        // Tag type 10 is the compound type; an empty list passes whatever its element type, while
        // a non-empty list of anything else cannot be parsed.
        if (!entries.isEmpty() && entries.m_7264_() != 10) return false;
        // Parse first: every cell must be a generated block, recorded
        // once — a malformed, unknown, or duplicated entry means the
        // record cannot be trusted.
        Map<BlockPos, BlockState> recorded = new LinkedHashMap<>();
        for (Tag tag : entries) {
            CompoundTag entry = (CompoundTag) tag;
            // Pos must be a long (type 4) and State a compound (type 10); a missing or mistyped
            // field fails the whole record.
            if (!entry.m_128425_("Pos", 4) || !entry.m_128425_("State", 10)) return false;
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
            BlockState state = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), entry.m_128469_("State"));
            // put returns the earlier state for a repeated position, so a duplicate fails even
            // when both entries agree.
            if (!generated(state) || recorded.put(pos, state) != null) return false;
        }
        // Every recorded large-chest half must come with its recorded
        // other half.
        for (Map.Entry<BlockPos, BlockState> entry : recorded.entrySet()) {
            BlockState state = entry.getValue();
            if (!state.m_60713_(Blocks.f_50087_) || state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) continue;
            BlockPos other = entry.getKey().m_121945_(ChestBlock.m_51584_(state));
            // A half fails when its partner's recorded state differs from what otherHalf derives,
            // which covers a partner that is missing, single or facing another way; each good pair
            // is checked from both sides.
            if (!otherHalf(state).equals(recorded.get(other))) return false;
        }
        // Check the world only on cells not yet restored.
        HashSet<BlockPos> pending = new HashSet<>(recorded.keySet());
        // Only the first `restored` entries of positions come off; recorded cells that appear
        // later in the array, or not at all, are still checked.
        for (int i = 0; i < restored; i++) pending.remove(BlockPos.m_122022_(positions[i]));
        for (BlockPos pos : pending) {
            BlockState state = recorded.get(pos);
            // A large-chest half whose other half was already restored may
            // stand either as recorded or as a single chest.
            if (state.m_60713_(Blocks.f_50087_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
                    && !pending.contains(pos.m_121945_(ChestBlock.m_51584_(state)))) {
                if (pristineCell(level, pos, state)) continue;
                if (pristineCell(level, pos, state.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE))) continue;
                return false;
            }
            // When both halves are pending, or for a non-chest cell, the full reuse test applies,
            // and for a pair it also inspects the partner in the world.
            if (!allowsReuse(level, pos, state)) return false;
        }
        return true;
    }
}
