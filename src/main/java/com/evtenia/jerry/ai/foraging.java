/*
 * Holds pet movement helpers. finish steps a mob straight onto a nearby goal through its move
 * control once the navigator is idle. find picks the stand spot beside a resource that has the
 * shortest reachable path, and returns that spot with its path.
 */
package com.evtenia.jerry.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared horizontal pet navigation guarded by the actual mob hitbox. */
public record foraging(BlockPos standing, Path path) {

    public static boolean finish(PathfinderMob dog, BlockPos target,
                                 double speed) {
        return finish(dog, Vec3.m_82539_(target), speed);
    }

    public static boolean finish(PathfinderMob dog, Vec3 goal, double speed) {
        Vec3 span = goal.m_82546_(dog.m_20182_());
        // Applies only to a grounded mob with an idle navigator, and a goal within 0.2 vertically
        // and 2 blocks overall (4 is 2 squared).
        if (!dog.m_21573_().m_26571_() || !dog.m_20096_()
            || Math.abs(span.f_82480_) > 0.2
            || span.m_82556_() > 4.0) return false;
        Level level = dog.m_9236_();
        // The hitbox is raised by 0.01 so the floor does not count, then stretched along the whole
        // step. It must stay inside the world border and collide with nothing.
        AABB route = dog.m_20191_().m_82386_(0.0, 0.01, 0.0).m_82369_(span);
        if (!level.m_6857_().m_61935_(route)
            || !level.m_45756_(dog, route)) return false;

        int floor = Mth.m_14107_(dog.m_20186_()) - 1;
        for (BlockPos under : BlockPos.m_121940_(
            BlockPos.m_274561_(route.f_82288_, floor, route.f_82290_),
            BlockPos.m_274561_(route.f_82291_, floor, route.f_82293_))) {
            BlockState support = level.m_46805_(under)
                ? level.m_8055_(under) : null;
            // Every block under the swept box must be loaded and sturdy on top, with no fluid
            // above it, or the step is refused.
            if (support == null
                || !support.m_60783_(level, under, Direction.UP)
                || !level.m_6425_(under.m_7494_()).m_76178_()) return false;
        }
        dog.m_21566_().m_6849_(goal.f_82479_, goal.f_82480_,
            goal.f_82481_, speed);
        return true;
    }

    public static foraging find(PathfinderMob dog, BlockPos resource,
                                boolean flower) {
        foraging best = null;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int rise : new int[] { 0, -1, 1 }) {
                // With flower set, every combination tests the resource block itself, and the
                // first one that passes the checks returns at once, with or without a path.
                BlockPos foot = flower ? resource
                    : resource.m_121945_(side).m_7918_(0, rise, 0);
                Level level = dog.m_9236_();
                if (!level.m_46805_(foot)
                    || !level.m_6425_(foot).m_76178_()
                    || !level.m_8055_(foot.m_7495_()).m_60783_(level,
                        foot.m_7495_(), Direction.UP)
                    || !level.m_45756_(dog, dog.m_20191_()
                        .m_82383_(Vec3.m_82539_(foot)
                            .m_82546_(dog.m_20182_())))) continue;
                Path path = dog.m_21573_().m_7864_(foot, 0);
                // Keeps the reachable path with the fewest nodes. On equal counts the earlier side
                // wins.
                if (path != null && path.m_77403_() && (best == null
                    || path.m_77398_() < best.path.m_77398_())) {
                    best = new foraging(foot.m_7949_(), path);
                }
                if (flower) return best;
            }
        }
        return best;
    }
}
