/*
 * Finds a spot on the ground near a writer block where a line of text can lie flat and be read by
 * the nearest player. find picks the viewer and ranks nearby block positions. For each position it
 * uses layout, orient and bounds to size, turn and box the text, then tests the floor, any bodies
 * and the sight lines. The first position that passes every test is returned, or null if none
 * does.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class scrawls {
    /**
     * x and z are where the text is drawn from, pushed half the text depth away from the viewer so
     * that the middle of the text sits on the chosen block. yaw is in degrees and faces the
     * viewer.
     */
    public record Placement(double x, double y, double z, float yaw) {}

    /**
     * Multiplies layout units into blocks, so one 9-unit column is 0.135 blocks wide.
     */
    private static final double SCALE = 0.015;
    /**
     * Raises the text a little above the top face of the floor block.
     */
    private static final double LIFT = 0.035;

    private scrawls() {}

    public static Placement find(ServerLevel level, BlockPos writer, String text) {
        // Blank text has nothing to show, so the method returns null before it searches for a
        // viewer.
        if (text.isBlank()) return null;
        Vec3 anchor = Vec3.m_82539_(writer);
        // The viewer is the closest living player who is not a spectator and whose squared
        // distance is under 4096, which is 64 blocks. With no such player nothing is placed.
        ServerPlayer viewer = level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_() && player.m_20238_(anchor) < 64 * 64)
                .min(Comparator.comparingDouble(player -> player.m_20238_(anchor))).orElse(null);
        if (viewer == null) return null;

        Layout rendered = layout(text);
        // This is a horizontal unit vector from the writer toward the viewer. If the viewer stands
        // straight above, normalizing gives a near-zero vector, so the code falls back to +z.
        Vec3 outward = viewer.m_20182_().m_82546_(anchor).m_82542_(1, 0, 1).m_82541_();
        if (outward.m_82556_() < .5) outward = new Vec3(0, 0, 1);
        // The preferred spot is two blocks from the writer on the viewer's side.
        Vec3 target = anchor.m_82549_(outward.m_82490_(2));
        List<BlockPos> candidates = new ArrayList<>();
        // Scans an 11x5x11 box but keeps only positions within squared distance 29 (about 5.4
        // blocks), and skips the writer itself. Each position is stored as a copy because the
        // iterator may reuse one position object.
        for (BlockPos pos : BlockPos.m_121940_(writer.m_7918_(-5, -2, -5), writer.m_7918_(5, 2, 5))) {
            if (pos.m_123331_(writer) > 29 || pos.equals(writer)) continue;
            candidates.add(pos.m_7949_());
        }
        // Vertical offset counts four times as much as horizontal offset. A block one step
        // sideways of the target scores 1, while the block right above the target scores 4, so
        // spots on the writer's level win.
        candidates.sort(Comparator.comparingDouble(pos -> {
            double x = pos.m_123341_() + .5 - target.f_82479_;
            double z = pos.m_123343_() + .5 - target.f_82481_;
            double y = pos.m_123342_() - writer.m_123342_();
            return x * x + z * z + y * y * 4;
        }));
        for (BlockPos support : candidates) {
            Placement placement = orient(support.m_123341_() + .5, support.m_123342_() + LIFT,
                    support.m_123343_() + .5, viewer.m_20185_(), viewer.m_20189_(), rendered);
            Bounds bounds = bounds(placement, rendered);
            boolean clear = true;
            // The floor row is the layer under the candidate. The text lies LIFT above it, on the
            // candidate's level.
            int y = support.m_123342_() - 1;
            for (BlockPos floor : BlockPos.m_121940_(BlockPos.m_274561_(bounds.minX, y, bounds.minZ),
                    BlockPos.m_274561_(bounds.maxX, y, bounds.maxZ))) {
                BlockPos feet = floor.m_7494_(), head = feet.m_7494_();
                // Every floor block under the footprint must be inside the build height, loaded
                // and inside the world border, with no block entity and no fluid, and with a
                // sturdy top face. The two blocks above it must both be air.
                if (level.m_151570_(floor) || level.m_151570_(head) || !level.m_46805_(floor)
                        || !level.m_6857_().m_61937_(floor) || level.m_7702_(floor) != null || !level.m_6425_(floor).m_76178_()
                        || !level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                        || !level.m_8055_(feet).m_60795_() || !level.m_8055_(head).m_60795_()) {
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;
            // The spot is rejected if any living entity stands in the one-block-tall box over the
            // footprint.
            AABB bodies = new AABB(bounds.minX, placement.y, bounds.minZ, bounds.maxX, placement.y + 1, bounds.maxZ);
            if (!level.m_45976_(LivingEntity.class, bodies).isEmpty()) continue;
            // Casts nine rays from the viewer's eyes: to the four corners, the four edge midpoints
            // and the centre of the footprint. If any ray hits a block the spot is rejected.
            for (double x : new double[]{bounds.minX, support.m_123341_() + .5, bounds.maxX})
                for (double z : new double[]{bounds.minZ, support.m_123343_() + .5, bounds.maxZ})
                    if (level.m_45547_(new ClipContext(viewer.m_146892_(), new Vec3(x, placement.y, z),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer)).m_6662_()
                            != HitResult.Type.MISS) clear = false;
            if (clear) return placement;
        }
        return null;
    }

    record Layout(double width, double depth) {}
    record Bounds(double minX, double minZ, double maxX, double maxZ) {}

    static Layout layout(String text) {
        int columns = 0;
        // The pipe character starts a new row. The -1 limit keeps trailing empty rows, so they
        // still add height.
        String[] rows = text.split("\\|", -1);
        for (String row : rows) columns = Math.max(columns, row.codePointCount(0, row.length()));
        // Width comes from the longest row measured in code points. For "HELLO|HI" that is 5
        // columns, giving 0.675 plus a 0.16 margin, so 0.835. The width is never less than 0.3
        // before the margin.
        double width = Math.max(.3, columns * 9 * SCALE);
        // For two rows the size is (12 + 9) * 0.015 = 0.315. Because the text lies flat, this size
        // is used as the depth along the ground.
        double height = ((rows.length - 1) * 12 + 9) * SCALE;
        return new Layout(width + .16, height);
    }

    static Placement orient(double x, double y, double z, double viewerX, double viewerZ, Layout layout) {
        // The yaw points from the spot toward the viewer. With the viewer due +z, yaw is 0, so z
        // moves back by depth/2 and x stays the same.
        double yaw = Math.atan2(viewerX - x, viewerZ - z);
        return new Placement(x - Math.sin(yaw) * layout.depth / 2, y,
                z - Math.cos(yaw) * layout.depth / 2, (float) Math.toDegrees(yaw));
    }

    static Bounds bounds(Placement placement, Layout layout) {
        double yaw = Math.toRadians(placement.yaw);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        // This undoes orient's shift, so the centre of the box is the middle of the support block.
        double centerX = placement.x + sin * layout.depth / 2;
        double centerZ = placement.z + cos * layout.depth / 2;
        // These are the half extents of the rotated rectangle plus 0.08 of padding. At yaw 0, hx =
        // width/2 + 0.08 and hz = depth/2 + 0.08; at 90 degrees the two axes swap.
        double hx = (Math.abs(cos) * layout.width + Math.abs(sin) * layout.depth) / 2 + .08;
        double hz = (Math.abs(sin) * layout.width + Math.abs(cos) * layout.depth) / 2 + .08;
        return new Bounds(centerX - hx, centerZ - hz, centerX + hx, centerZ + hz);
    }
}
