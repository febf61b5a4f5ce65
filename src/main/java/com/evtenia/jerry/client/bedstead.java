/*
 * Renders beds through the vanilla bed renderer, except when damaged finds a remains entity with
 * mark 4 standing on either half of the bed. In that case the normal render is wrapped in a pushed
 * pose that turns the bed by -12 degrees about a vertical axis. For a two-block bed the pivot is
 * the midpoint of the edge shared by the halves, so each half swings about the same line. turn
 * builds the rotation as translate, rotate, translate back, and it must be applied before the
 * parent render.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.remains;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BedRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

/**
 * Bed renderer that draws a bed slightly turned when a mark of type 4 stands on either of its
 * halves.
 */
public final class bedstead extends BedRenderer {

    public bedstead(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_6922_(BedBlockEntity bed, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // Runs an entity search on every render call for every bed.
        if (!damaged(bed)) {
            super.m_6922_(bed, partial, pose, buffers, light, overlay);
            return;
        }
        pose.m_85836_();
        // try/finally keeps the push and pop balanced even if the parent render throws.
        try {
            // Turn about the edge shared with the bed's other half.
            BlockState state = bed.m_58900_();
            Direction facing = state.m_61143_(BedBlock.f_54117_);
            boolean foot = state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT;
            // row points at the other half: forwards from the foot, backwards from the head. A
            // foot facing north (z step -1) pivots at (0.5, 0), the middle of its north edge.
            Direction row = foot ? facing : facing.m_122424_();
            turn(pose, 0.5 + row.m_122429_() * 0.5, 0.5 + row.m_122431_() * 0.5);

            super.m_6922_(bed, partial, pose, buffers, light, overlay);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Whether a mark of type 4 stands on this bed or its other half.
     */
    static boolean damaged(BedBlockEntity bed) {
        Level level = bed.m_58904_();
        // A missing level or a non-bed state falls back to plain rendering.
        if (level == null || !(bed.m_58900_().m_60734_() instanceof BedBlock)) return false;
        BlockPos pos = bed.m_58899_();
        BlockState state = bed.m_58900_();
        Direction facing = state.m_61143_(BedBlock.f_54117_);
        BlockPos other = pos.m_121945_(state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                ? facing : facing.m_122424_());

        // Search both halves, so either half alone counts.
        return !level.m_6443_(remains.class,
                new AABB(pos).m_82367_(new AABB(other)).m_82400_(0.1),
                mark -> mark.mark() == remains.BED_DAMAGE_MARK
                        && (mark.m_20183_().equals(pos) || mark.m_20183_().equals(other))).isEmpty();
    }

    /**
     * Turns the bed about the centre of its block.
     */
    static void turnOver(PoseStack pose, Direction facing) {
        turn(pose, 0.5, 0.5);
    }

    /**
     * Rotates by -12 degrees about the vertical axis through the given point.
     */
    static void turn(PoseStack pose, double x, double z) {
        // Moving to the pivot, rotating and moving back turns the bed about that point rather than
        // the block corner.
        pose.m_85837_(x, 0.0, z);
        pose.m_252781_(Axis.f_252436_.m_252977_(-12.0F));
        pose.m_85837_(-x, 0.0, -z);
    }
}
