/*
 * Decides whether open space links the block above a room's center to the block above its entrance
 * or exit, by a breadth-first flood fill through passable blocks inside a fixed box. Block reads
 * go through CachedView, which only touches loaded chunks and records when a read lands in an
 * unloaded one.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class threshold {
    /**
     * Cap on distinct positions visited; past it the search gives up with UNKNOWN instead of
     * growing the visited set further.
     */
    private static final int LIMIT = 12_000;
    enum Result { CONNECTED, BLOCKED, UNKNOWN }

    private threshold() {}

    static Result inspect(ServerLevel level, CompoundTag room) {
        if (!room.m_128441_("Center") || !room.m_128441_("Entrance") || !room.m_128441_("Exit")) return Result.UNKNOWN;
        BlockPos center = BlockPos.m_122022_(room.m_128454_("Center"));
        BlockPos entrance = BlockPos.m_122022_(room.m_128454_("Entrance"));
        BlockPos exit = BlockPos.m_122022_(room.m_128454_("Exit"));
        // Box ceiling sits two above the higher door, e.g. entrance y 70 and exit y 66 give top
        // 72.
        int top = Math.max(entrance.m_123342_(), exit.m_123342_()) + 2;
        // Rooms whose doors lie too far from the center, or whose ceiling is not 2 to 84 above it,
        // are never searched.
        if (top < center.m_123342_() + 2 || top > center.m_123342_() + 84
                || Math.abs(entrance.m_123341_() - center.m_123341_()) > 14 || Math.abs(entrance.m_123343_() - center.m_123343_()) > 54
                || Math.abs(exit.m_123341_() - center.m_123341_()) > 14 || Math.abs(exit.m_123343_() - center.m_123343_()) > 54) {
            return Result.UNKNOWN;
        }

        BlockPos min = center.m_7918_(-13, -5, -55);
        // With center y 64 and top 72 the box spans x center-13 to +15, y 59 to 72, z center-55 to
        // +11.
        BlockPos max = new BlockPos(center.m_123341_() + 15, top, center.m_123343_() + 11);
        CachedView view = new CachedView(level);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(center.m_7494_());
        boolean uncertain = false;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            if (!visited.add(pos)) continue;
            // The check runs after the add, so the current position counts toward the cap.
            if (visited.size() > LIMIT) return Result.UNKNOWN;
            if (pos.m_123341_() < min.m_123341_() || pos.m_123341_() > max.m_123341_()
                    || pos.m_123342_() < min.m_123342_() || pos.m_123342_() > max.m_123342_()
                    || pos.m_123343_() < min.m_123343_() || pos.m_123343_() > max.m_123343_()) {
                // Reaching past the box edge means the space might connect around it, so BLOCKED
                // can no longer be claimed.
                uncertain = true;
                continue;
            }
            // The flag is never cleared inside CachedView, so it is reset before each position;
            // the shape lookup also reads through the view and can set it.
            view.missing = false;
            BlockState state = view.m_8055_(pos);
            VoxelShape shape = state.m_60742_(view, pos, CollisionContext.m_82749_());
            if (view.missing) {
                uncertain = true;
                continue;
            }
            // Positions failing the join test against a full cube count as walls and are not
            // expanded.
            if (!Shapes.m_83157_(Shapes.m_83144_(), shape, BooleanOp.f_82685_)) continue;
            // Goals are the blocks above the doors, matching the start above the center.
            if (pos.equals(entrance.m_7494_()) || pos.equals(exit.m_7494_())) return Result.CONNECTED;
            for (Direction direction : Direction.values()) queue.add(pos.m_121945_(direction));
        }
        // BLOCKED only when the whole reachable region stayed inside the box and in loaded chunks.
        return uncertain ? Result.UNKNOWN : Result.BLOCKED;
    }

    // Reads only already-loaded chunks; unloaded ones read as solid and set the missing flag.
    private static final class CachedView implements BlockGetter {
        private final ServerLevel level;
        boolean missing;

        CachedView(ServerLevel level) { this.level = level; }

        public BlockState m_8055_(BlockPos pos) {
            // Positions outside the level's build height read as air without setting missing, so
            // the fill can pass through them.
            if (level.m_151570_(pos)) return Blocks.f_50016_.m_49966_();
            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (chunk == null) {
                missing = true;
                return Blocks.f_50752_.m_49966_();
            }
            return chunk.m_8055_(pos);
        }

        public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
        /**
         * No block entity is ever returned through this view.
         */
        public BlockEntity m_7702_(BlockPos pos) { return null; }
        public int m_141928_() { return level.m_141928_(); }
        public int m_141937_() { return level.m_141937_(); }
    }
}
