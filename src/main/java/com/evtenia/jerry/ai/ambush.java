/*
 * Finds a spot near an origin and builds a small fixed structure there, staging every block change
 * so that it can be undone. find probes the four horizontal directions at 5, 8 and 12 blocks out,
 * drops each probe onto the surface height, and returns the first center that clear accepts. build
 * checks the site again, clears non-air blocks in the footprint, places the plan, and then
 * verifies every block, undoing all of it through staging on any failure. Only after full success
 * are the pending edits appended to the scene's Edits list.
 */
package com.evtenia.jerry.ai;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class ambush {
  private ambush() {}

  /**
   * All three distances are tried in one direction before the next direction; the result is null
   * when no probe qualifies.
   */
  static BlockPos find(ServerLevel level, CompoundTag scene, BlockPos origin) {
    for (Direction direction : Direction.Plane.HORIZONTAL)
      for (int distance : new int[] { 5, 8, 12 }) {
        BlockPos probe = origin.m_5484_(direction, distance);
        if (!level.m_46805_(probe) || !level.m_6857_().m_61937_(probe)) continue;
        BlockPos center = new BlockPos(probe.m_123341_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe.m_123341_(), probe.m_123343_()), probe.m_123343_());
        if (clear(level, scene, center)) return center;
      }
    return null;
  }

  static boolean build(ServerLevel level, CompoundTag scene, BlockPos center) {
    if (!clear(level, scene, center)) return false;
    // Every non-air block in the footprint is queued in plants for replacement with the f_50016_
    // default state. putIfAbsent also adds these clears to plan, so they are recorded and verified
    // without overriding planned blocks.
    Map<BlockPos, BlockState> plan = plan(center), plants = new LinkedHashMap<>();
    for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, 0, -2), center.m_7918_(3, 6, 2)))
      if (!level.m_8055_(pos).m_60795_()) { plants.put(pos.m_7949_(), Blocks.f_50016_.m_49966_()); plan.putIfAbsent(pos.m_7949_(), Blocks.f_50016_.m_49966_()); }
    CompoundTag pending = new CompoundTag(); ListTag edits = new ListTag();
    for (Map.Entry<BlockPos, BlockState> entry : plan.entrySet()) {
      // Before is captured before any block changes, which is what staging.restore puts back.
      CompoundTag row = new CompoundTag(); row.m_128356_("Pos", entry.getKey().m_121878_()); row.m_128365_("Before", NbtUtils.m_129202_(level.m_8055_(entry.getKey()))); row.m_128365_("After", NbtUtils.m_129202_(entry.getValue())); edits.add(row);
    }
    pending.m_128365_("Edits", edits);
    // Any failed placement or verification rolls back every staged edit.
    try {
      // Clears run first, so the footprint is emptied before planned blocks go in. The third loop
      // re-checks every planned block after all placements, catching a later placement that
      // disturbed an earlier one.
      for (Map.Entry<BlockPos, BlockState> entry : plants.entrySet()) if (!place(level, pending, entry.getKey(), entry.getValue())) { staging.restore(level, pending); return false; }
      for (Map.Entry<BlockPos, BlockState> entry : plan.entrySet()) if (!place(level, pending, entry.getKey(), entry.getValue())) { staging.restore(level, pending); return false; }
      for (Map.Entry<BlockPos, BlockState> entry : plan.entrySet()) if (!matches(level.m_8055_(entry.getKey()), entry.getValue())) { staging.restore(level, pending); return false; }
    } catch (RuntimeException failure) { staging.restore(level, pending); return false; }
    // The scene's list is copied and then appended, so the scene changes only once the whole build
    // has succeeded.
    ListTag committed = scene.m_128437_("Edits", Tag.TAG_COMPOUND).m_6426_();
    for (Tag edit : pending.m_128437_("Edits", Tag.TAG_COMPOUND)) committed.add(edit.m_6426_());
    scene.m_128365_("Edits", committed); return true;
  }

  private static boolean place(ServerLevel level, CompoundTag pending, BlockPos pos, BlockState state) {
    return staging.put(level, pending, pos, state) && matches(level.m_8055_(pos), state);
  }

  /**
   * Exact state equality is required, except for f_50183_ and f_50267_, where the same block in
   * any state counts as a match.
   */
  private static boolean matches(BlockState actual, BlockState expected) {
    return actual.equals(expected) || (expected.m_60713_(Blocks.f_50183_) || expected.m_60713_(Blocks.f_50267_))
        && actual.m_60713_(expected.m_60734_());
  }

  /**
   * Checks from one layer below the center up to six above. It rejects build-height or border
   * violations, unloaded or already-staged positions, block entities and fluids. The layer below
   * must be natural and sturdy on top; all other positions must be air or replaceable.
   */
  private static boolean clear(ServerLevel level, CompoundTag scene, BlockPos center) {
    for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, -1, -2), center.m_7918_(3, 6, 2))) {
      if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_46805_(pos) || staging.contains(scene, pos) || level.m_7702_(pos) != null
          || !level.m_6425_(pos).m_76178_()) return false;
      BlockState state = level.m_8055_(pos);
      if (pos.m_123342_() < center.m_123342_()) {
        if (!natural(state) || !state.m_60783_(level, pos, Direction.UP)) return false;
      } else if (!state.m_60795_() && !state.m_247087_()) return false;
    }
    return true;
  }

  private static boolean natural(BlockState state) {
    return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_) || state.m_60713_(Blocks.f_49992_)
        || state.m_60713_(Blocks.f_49993_) || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_50127_);
  }

  /**
   * The plan is a 5x5 f_50741_ floor one below the center, an f_50183_ ring at heights 3 to 5 and
   * a 5x5 f_50741_ roof at 6. It adds f_49999_ posts at x ±3, z 2 for heights 0 to 5 and an
   * f_50267_ row at z -1. Later puts replace earlier ones at the same position, and insertion
   * order is the placement order.
   */
  private static Map<BlockPos, BlockState> plan(BlockPos center) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) plan.put(center.m_7918_(x, -1, z), Blocks.f_50741_.m_49966_());
    for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
      if (Math.abs(x) == 2 || Math.abs(z) == 2) for (int y = 3; y <= 5; y++) plan.put(center.m_7918_(x, y, z), Blocks.f_50183_.m_49966_());
      plan.put(center.m_7918_(x, 6, z), Blocks.f_50741_.m_49966_());
    }
    for (int y = 0; y < 6; y++) for (int x : new int[] { -3, 3 }) plan.put(center.m_7918_(x, y, 2), Blocks.f_49999_.m_49966_());
    for (int x = -2; x <= 2; x++) plan.put(center.m_7918_(x, 0, -1), Blocks.f_50267_.m_49966_());
    return plan;
  }
}
