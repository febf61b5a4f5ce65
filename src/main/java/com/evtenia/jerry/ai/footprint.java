/*
 * Builds, checks and removes a cage of bars around a center block. The cage is the 16 edge columns
 * of a 5 by 5 square, HEIGHT blocks tall. close places the bars only when clear passes, and rolls
 * back through open if a placement fails. intact and open judge or strip the same spots, and
 * visible lets sight pass through the bars.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.gibbet;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class footprint {

    public static final int HEIGHT = 4;
    public static final int LIFT = 4;
    static final double CENTER_RADIUS = 0.25;

    private footprint() {}

    public static List<BlockPos> bars(BlockPos center) {
        List<BlockPos> bars = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Keeps only the edge columns: 25 offsets minus the 9 inner ones leave 16, and
                // times HEIGHT 4 that gives 64 positions.
                if (Math.abs(dx) != 2 && Math.abs(dz) != 2) continue;
                for (int dy = 0; dy < HEIGHT; dy++) {
                    bars.add(center.m_7918_(dx, dy, dz));
                }
            }
        }
        return bars;
    }

    /**
     * The corner offset of 3 makes the box cover blocks -2 through 2 horizontally and 0 through 5
     * vertically.
     */
    public static AABB space(BlockPos center) {
        return new AABB(center.m_7918_(-2, 0, -2),
            center.m_7918_(3, 6, 3));
    }

    public static boolean loaded(Level level, BlockPos center) {
        // Probes only the four corners three blocks out, one block beyond the ring.
        for (int dx : new int[] { -3, 3 }) {
            for (int dz : new int[] { -3, 3 }) {
                if (!level.m_46805_(center.m_7918_(dx, 0, dz))) return false;
            }
        }
        return true;
    }

    /**
     * Fails in unloaded chunks, when six blocks above leaves build height, or outside the world
     * border. After that, a collidable block below, or else collision at the center itself, counts
     * as support.
     */
    public static boolean supported(Level level, BlockPos center) {
        if (!loaded(level, center)
            || level.m_151570_(center.m_6630_(6))
            || !level.m_6857_().m_61937_(center)) return false;
        BlockState below = level.m_8055_(center.m_7495_());
        if (!below.m_60812_(level, center.m_7495_()).m_83281_()) return true;
        BlockState self = level.m_8055_(center);
        return !self.m_60812_(level, center).m_83281_();
    }

    /**
     * Also requires that the center holds no fluid and that the block above it has no collision
     * shape.
     */
    public static boolean clear(Level level, BlockPos center) {
        return supported(level, center)
            && level.m_6425_(center).m_76178_()
            && level.m_8055_(center.m_7494_()).m_60812_(level,
                center.m_7494_()).m_83281_();
    }

    /**
     * A spot is blocked when its block is irreplaceable and not already a cage bar, or when it
     * holds fluid. close skips blocked spots and intact excuses them.
     */
    private static boolean blocked(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return (!state.m_247087_()
                && !state.m_60713_(jerry.CAGE_BAR.get()))
            || !level.m_6425_(pos).m_76178_();
    }

    public static boolean mayClose(ServerLevel level, gibbet cage,
        performer cat) {
        // The cat must be kind 0, on the ground, on the same level, neither riding nor ridden, and
        // within 0.2 vertically and 0.25 horizontally of the cage entity.
        if (!clear(level, cage.m_20183_()) || cat == null
            || cat.kind() != performer.CAT || !cat.m_6084_()
            || !cat.m_20096_()
            || cat.m_9236_() != level
            || cat.m_20159_() || cat.m_20160_()
            || Math.abs(cat.m_20186_() - cage.m_20186_()) >= 0.2
            || cat.m_20182_().m_82546_(cage.m_20182_()).m_165925_()
                >= CENTER_RADIUS * CENTER_RADIUS) return false;

        // Also, no other living, non-spectator entity may overlap any bar block.
        return bars(cage.m_20183_()).stream().noneMatch(bar ->
            !level.m_6443_(LivingEntity.class, new AABB(bar),
                entity -> entity.m_6084_() && !entity.m_5833_()
                    && entity != cat).isEmpty());
    }

    public static boolean visible(LivingEntity viewer, Entity target) {
        if (target == null || target.m_9236_() != viewer.m_9236_()
            || viewer.m_20280_(target) > 128.0 * 128.0) return false;
        // Direct sight succeeds first. Otherwise a second ray treats cage bars as shapeless, so a
        // target seen only through the bars still counts.
        if (viewer.m_142582_(target)) return true;
        HitResult hit = viewer.m_9236_().m_45547_(new ClipContext(
            viewer.m_146892_(), target.m_146892_(),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer) {
            @Override
            public VoxelShape m_45694_(BlockState state, BlockGetter world,
                BlockPos pos) {
                return state.m_60713_(jerry.CAGE_BAR.get())
                    ? Shapes.m_83040_()
                    : super.m_45694_(state, world, pos);
            }
        });
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    public static boolean close(ServerLevel level, BlockPos center) {
        if (!clear(level, center)) return false;
        for (BlockPos bar : bars(center)) {
            // Blocked spots are left as they are. If a placed bar does not read back as a cage
            // bar, every bar placed so far is removed and close fails.
            if (blocked(level, bar)) continue;
            level.m_7731_(bar, barState(center, bar, false), 2);
            if (!level.m_8055_(bar).m_60713_(jerry.CAGE_BAR.get())) {
                open(level, center);
                return false;
            }
        }
        // Flag 2 placement skipped neighbour updates, so they are done here once the whole ring
        // stands.
        for (BlockPos bar : bars(center)) {
            if (level.m_8055_(bar).m_60713_(jerry.CAGE_BAR.get())) {
                level.m_46672_(bar, jerry.CAGE_BAR.get());
            }
        }
        return intact(level, center);
    }

    /**
     * A wall bar links to both of its neighbours along the wall, while a corner bar links only
     * toward its two wall neighbours. The visual flag swaps in plain iron bars.
     */
    public static BlockState barState(BlockPos center, BlockPos pos,
        boolean visual) {
        BlockState state = (visual ? Blocks.f_50183_ : jerry.CAGE_BAR.get())
            .m_49966_();
        int dx = pos.m_123341_() - center.m_123341_();
        int dz = pos.m_123343_() - center.m_123343_();
        return state
            .m_61124_(IronBarsBlock.f_52309_,
                Math.abs(dx) == 2 && dz > -2)
            .m_61124_(IronBarsBlock.f_52311_,
                Math.abs(dx) == 2 && dz < 2)
            .m_61124_(IronBarsBlock.f_52312_,
                Math.abs(dz) == 2 && dx > -2)
            .m_61124_(IronBarsBlock.f_52310_,
                Math.abs(dz) == 2 && dx < 2);
    }

    /**
     * Every spot must hold a cage bar or be blocked, and support must still hold.
     */
    public static boolean intact(Level level, BlockPos center) {
        return supported(level, center) && bars(center).stream().allMatch(
            bar -> level.m_8055_(bar).m_60713_(jerry.CAGE_BAR.get())
            || blocked(level, bar));
    }

    public static void open(ServerLevel level, BlockPos center) {
        for (BlockPos bar : bars(center)) {
            // Only loaded spots that still hold a cage bar become air, and any other block stays.
            // Flag 3 also updates neighbours.
            if (level.m_46805_(bar)
                && level.m_8055_(bar).m_60713_(jerry.CAGE_BAR.get())) {
                level.m_7731_(bar, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
