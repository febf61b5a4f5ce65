/*
 * Finds and builds a pit of x -4..4, y -5..2, z -3..3 around a centre, with a single log lying
 * along the X axis across its middle. Every changed block goes through staging and is then
 * recorded in the scene's "Edits" list. find probes candidate centres on the surface around the
 * player. build rechecks the same clear() test before writing, and rolls back on any failure.
 * Positions already in Edits count as taken, so a new pit never overlaps earlier edits.
 */
package com.evtenia.jerry.ai;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class bridge {
    private bridge() {
    }

    static BlockPos find(ServerLevel level, CompoundTag scene, BlockPos player, Direction forward) {
        Set<Long> occupied = occupied(scene);
        // Forward is probed first, then the two perpendicular sides, and backward last.
        Direction[] sides = { forward, forward.m_122427_(), forward.m_122428_(), forward.m_122424_() };
        for (int distance : new int[] { 7, 11, 15, 19, 23 })
            for (Direction side : sides)
                for (int offset = 0; offset <= distance * 2; offset += 3) {
                    // Offsets 0, 3, 6, 9, 12 map to lateral 0, -3, 3, -6, 6, so probes fan out
                    // both ways from the line.
                    int lateral = ((offset + 3) / 6 * 3) * (offset % 6 == 0 ? 1 : -1);
                    BlockPos probe = player.m_5484_(side, distance).m_5484_(side.m_122427_(), lateral);
                    // 576 is 24 squared, so probes more than 24 blocks from the player are
                    // skipped, and so is any position that is not loaded.
                    if (probe.m_123331_(player) > 576D || !level.m_46805_(probe)) continue;
                    // The centre sits at the surface height of the motion-blocking heightmap that
                    // ignores leaves.
                    BlockPos center = new BlockPos(probe.m_123341_(), level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe.m_123341_(), probe.m_123343_()),
                            probe.m_123343_());
                    if (clear(level, occupied, center)) return center;
                }
        return null;
    }

    static boolean build(ServerLevel level, CompoundTag scene, BlockPos center) {
        // Rechecks clearance, because the world or Edits may have changed since find.
        if (!clear(level, occupied(scene), center)) return false;
        CompoundTag pending = new CompoundTag();
        for (int x = -4; x <= 4; x++)
            for (int z = -3; z <= 3; z++)
                for (int y = -5; y <= 2; y++) {
                    boolean edge = Math.abs(x) == 4 || Math.abs(z) == 3;
                    // The log sits at y=0, z=0 and spans all nine x cells. The bottom layer and
                    // the below-ground rim get one block; every other cell gets the other.
                    BlockState state = y == 0 && z == 0 ?
                            Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X)
                            : y == -5 || edge && y < 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
                    // A failed put restores every block staged so far and returns false, leaving
                    // the scene's Edits untouched.
                    if (!staging.put(level, pending, center.m_7918_(x, y, z), state)) {
                        staging.restore(level, pending);
                        return false;
                    }
                }
        // Edits are appended only after all 504 positions (9 by 7 by 8) were staged.
        ListTag committed = scene.m_128437_("Edits", 10).m_6426_();
        for (Tag row : pending.m_128437_("Edits", 10)) committed.add(row.m_6426_());
        scene.m_128365_("Edits", committed);
        return true;
    }

    private static Set<Long> occupied(CompoundTag scene) {
        Set<Long> occupied = new HashSet<>();
        // Edits entries are compound tags (type 10) holding a packed long under "Pos".
        for (Tag entry : scene.m_128437_("Edits", 10)) occupied.add(((CompoundTag)entry).m_128454_("Pos"));
        return occupied;
    }

    private static boolean clear(ServerLevel level, Set<Long> occupied, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -5, -3), center.m_7918_(4, 2, 3))) {
            // Rejects any cell out of build height, outside the border, unloaded, holding a block
            // entity or fluid, or already edited.
            if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_46805_(pos)
                    || level.m_7702_(pos) != null || !level.m_6425_(pos).m_76178_()
                    || occupied.contains(pos.m_121878_())) return false;
            BlockState state = level.m_8055_(pos);
            // At or above centre level, only blocks that pass m_247087_ or carry the first tag may
            // stand.
            if (pos.m_123342_() >= center.m_123342_()) {
                if (state.m_247087_() || state.m_204336_(BlockTags.f_13035_)) continue;
                return false;
            }
            // Below centre, each cell must be air or match one of the listed tags or blocks;
            // anything else fails.
            if (state.m_60795_() || state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
                    || state.m_60713_(Blocks.f_50752_) || state.m_204336_(BlockTags.f_144262_)
                    || state.m_204336_(BlockTags.f_144264_) || state.m_204336_(BlockTags.f_144258_)
                    || state.m_204336_(BlockTags.f_13043_) || state.m_204336_(BlockTags.f_144260_)
                    || state.m_204336_(BlockTags.f_144261_) || state.m_204336_(BlockTags.f_144259_)
                    || state.m_204336_(BlockTags.f_144263_) || state.m_60713_(Blocks.f_49994_)
                    || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_)) continue;
            return false;
        }
        // Both ends under the log, at x -4 and 4 and y -1, must have sturdy top faces.
        for (int x : new int[] { -4, 4 }) {
            if (!level.m_8055_(center.m_7918_(x, -1, 0))
                    .m_60783_(level, center.m_7918_(x, -1, 0), Direction.UP)) return false;
        }
        return true;
    }
}
