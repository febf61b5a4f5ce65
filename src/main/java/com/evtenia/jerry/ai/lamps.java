/*
 * Holds fixed coloured river lights and finds an open spot for each one. position tries three
 * places in turn: the light's own block, then a point just short of the first obstacle on the line
 * from the nearest ferry path point out to the light, and finally the closest open block in a box
 * around the light.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.ferry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Riverside light colors and lamp anchors. */
public final class lamps {
    private lamps() {}

    public record Light(Vec3 position, int color, float radius, float strength) {
        /**
         * Unpacks 0xRRGGBB into channels from 0 to 1, then applies strength through m_82490_. For
         * example, 0xFF0000 gives (1, 0, 0) before strength is applied.
         */
        public Vec3 rgb() {
            return new Vec3(((color >> 16) & 255) / 255.0D,
                            ((color >> 8) & 255) / 255.0D,
                            (color & 255) / 255.0D).m_82490_(strength);
        }
    }

    public static final List<Light> RIVER = List.of(
        light(56.633D, -50.24D, -597.199D, 0x053BFF, 23.5F, 0.85F),
        light(6.113D, -48.188D, -606.719D, 0xFF0000, 23.5F, 0.72F),
        light(61.629D, -48.0D, -643.034D, 0x8B62FF, 23.5F, 0.90F),
        light(1.300D, -48.0D, -658.090D, 0x61D4FF, 23.5F, 0.70F),
        light(1.300D, -48.0D, -641.965D, 0x61D4FF, 23.5F, 0.70F));

    private static Light light(double x, double y, double z, int color, float radius, float strength) {
        // Every listed coordinate is shifted by the same offsets, so an x of 56.633 becomes
        // 2104.633.
        return new Light(new Vec3(x + 2048.0D, y + 104.0D, z + 800.0D), color, radius, strength);
    }

    /** Moves the light to open space near its position, falling back to the position itself. */
    public static Vec3 position(Level level, Light light) {
        BlockPos at = BlockPos.m_274446_(light.position());
        if (air(level, at)) return light.position();
        double along = ferry.nearest(light.position());
        Vec3 river = ferry.point(along);
        // Height is capped at 56. Every listed light ends at 56 or below after the offset, so the
        // start keeps the light's own y.
        Vec3 start = new Vec3(river.f_82479_, Math.min(light.position().f_82480_, 56.0D),
                              river.f_82481_);
        Vec3 outward = light.position().m_82546_(start).m_82541_();
        if (air(level, BlockPos.m_274446_(start))) {
            BlockHitResult hit = level.m_45547_(new ClipContext(start, light.position(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            // Steps 0.85 back from the hit along the outward direction, toward the start, so the
            // point sits in front of the blocking surface.
            Vec3 shell = hit.m_82450_().m_82546_(outward.m_82490_(0.85D));
            if (air(level, BlockPos.m_274446_(shell))) return shell;
        }
        BlockPos best = null; double distance = Double.MAX_VALUE;
        // The last resort scans -24..24 horizontally and -6..6 vertically, which is 49 by 13 by 49
        // positions. It keeps the open one with the smallest m_203193_ score; if none is open, the
        // light's position is returned unchanged.
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-24, -6, -24), at.m_7918_(24, 6, 24))) {
            if (!air(level, pos)) continue;
            double score = pos.m_203193_(light.position());
            if (score < distance) { distance = score; best = pos.m_7949_(); }
        }
        return best == null ? light.position() : Vec3.m_82512_(best);
    }

    private static boolean air(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return level.m_46805_(pos) && (state.m_60795_() || state.m_60713_(Blocks.f_152480_));
    }
}
