/*
 * A ledge: the support block and the outward direction off its edge. It turns local poses from
 * footing into world positions and yaws, and checks for a three-wide standing space. find matches
 * a ledge where the real companion is dropping just past the edge while the fake stands braced on
 * it.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

record brink(BlockPos support, Direction outward) {
    Vec3 position(footing.Pose pose) {
        Direction right = outward.m_122427_();
        // Local x runs along right (clockwise of outward); local z runs back from the drop. E.g.
        // outward east with pose z 1.5 gives x = support + 0.5 - 1, one block back from the edge.
        return new Vec3(support.m_123341_() + 0.5D + right.m_122429_() * (pose.x() - 0.5D)
                - outward.m_122429_() * (pose.z() - 0.5D), support.m_123342_() + pose.y(),
                support.m_123343_() + 0.5D + right.m_122431_() * (pose.x() - 0.5D)
                        - outward.m_122431_() * (pose.z() - 0.5D));
    }

    float yaw(float local) {
        // A yaw taken relative to north is rotated to the outward direction.
        return local + outward.m_122435_() - Direction.NORTH.m_122435_();
    }

    boolean safe(ServerLevel level) {
        // Checks three floor cells across the edge, and for each one the three cells stacked over
        // the drop beside it.
        for (int side = -1; side <= 1; side++) {
            BlockPos floor = support.m_5484_(outward.m_122427_(), side);
            if (!standingSpace(level, floor)) return false;
            for (int y = 0; y <= 2; y++) {
                BlockPos front = floor.m_121945_(outward).m_6630_(y);
                if (!clear(level, front)) return false;
            }
        }
        return true;
    }

    static boolean standingSpace(ServerLevel level, BlockPos floor) {
        // The floor must be loaded, inside the border, with two blocks above it in height range, a
        // sturdy top, no fluid and not the excluded block, and the two cells above it must be air.
        return level.m_46805_(floor) && level.m_6857_().m_61937_(floor)
                && !level.m_151570_(floor.m_6630_(2))
                && level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                && level.m_6425_(floor).m_76178_()
                && !level.m_8055_(floor).m_60713_(Blocks.f_50450_)
                && clear(level, floor.m_7494_()) && clear(level, floor.m_6630_(2));
    }

    private static boolean clear(ServerLevel level, BlockPos pos) {
        // Requires real air, not just an empty collision shape.
        return level.m_46805_(pos) && level.m_6857_().m_61937_(pos) && !level.m_151570_(pos)
                && level.m_6425_(pos).m_76178_() && level.m_8055_(pos).m_60795_();
    }

    static brink find(ServerLevel level, companion real, companion fake) {
        // The real companion must be off the ground, falling faster than 0.05, with f_19789_ at
        // least 0.15; the fake must be on the ground and pass m_142582_ against the real one.
        if (real.m_20096_() || real.m_20184_().f_82480_ >= -0.05D || real.f_19789_ < 0.15D
                || !fake.m_20096_() || !fake.m_142582_(real)) return null;
        BlockPos feet = real.m_20183_();
        // Tries 27 blocks around the real companion's feet and four directions each, and returns
        // the first that passes.
        for (BlockPos candidate : BlockPos.m_121940_(feet.m_7918_(-1, -1, -1), feet.m_7918_(1, 1, 1)))
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                brink edge = new brink(candidate.m_7949_(), direction);
                Vec3 hang = edge.position(footing.sample(0F, false));
                Vec3 brace = edge.position(footing.sample(0F, true));
                // The real companion must be between 0.15 below and 0.9 above the hang point and
                // within 0.6 of it horizontally (0.36 squared). The fake must be within 1.2 of the
                // brace point (1.44 squared) and within 0.2 of its height.
                if (real.m_20186_() < hang.f_82480_ - 0.15D || real.m_20186_() > hang.f_82480_ + 0.9D
                        || real.m_20182_().m_82542_(1D, 0D, 1D).m_82557_(hang.m_82542_(1D, 0D, 1D)) > 0.36D
                        || fake.m_20182_().m_82557_(brace) > 1.44D
                        || Math.abs(fake.m_20186_() - brace.f_82480_) > 0.2D || !edge.safe(level)) continue;
                return edge;
            }
        return null;
    }
}
