// Stand-in for Minecraft's BlockGetter: read access to block states, fluids and block entities, and ray casts through them, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    // Walks the blocks the segment passes through, in order, and stops at the first shape it hits.
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-14) return BlockHitResult.miss(to, Direction.m_122366_(-delta.f_82479_, -delta.f_82480_, -delta.f_82481_), BlockPos.m_274446_(to));
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int stepX = (int) Math.signum(delta.f_82479_), stepY = (int) Math.signum(delta.f_82480_), stepZ = (int) Math.signum(delta.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1 / Math.abs(delta.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1 / Math.abs(delta.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1 / Math.abs(delta.f_82481_);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        // Stops after 4096 blocks with a miss; the game has no such limit.
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, Direction.m_122366_(-delta.f_82479_, -delta.f_82480_, -delta.f_82481_), BlockPos.m_274446_(to));
    }

    // The nearest hit on one block's shape (and its fluid, when the context asks), or null.
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape shape = context.m_45694_(state, this, pos);
        // A counted fluid fills the whole cube here; the game uses the fluid's own shape, which is
        // often lower.
        if (context.fluidCounts(m_6425_(pos))) shape = net.minecraft.world.phys.shapes.Shapes.m_83110_(shape,
                net.minecraft.world.phys.shapes.Shapes.m_83144_());
        Vec3 best = null;
        for (AABB box : shape.toAabbs()) {
            Vec3 hit = box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_82371_(from, to).orElse(null);
            if (hit != null && (best == null || from.m_82557_(hit) < from.m_82557_(best))) best = hit;
        }
        if (best == null) return null;
        return new BlockHitResult(best, faceAt(best, pos), pos, false);
    }

    // The face of the block a point on its surface lies on.
    private static Direction faceAt(Vec3 point, BlockPos pos) {
        // Off a full cube this can name the wrong face: the top of a bottom slab gives dy 0 and so
        // a side, where the game reports the face the ray crossed.
        double dx = point.f_82479_ - pos.m_123341_() - 0.5, dy = point.f_82480_ - pos.m_123342_() - 0.5,
                dz = point.f_82481_ - pos.m_123343_() - 0.5;
        return Direction.m_122366_(dx, dy, dz);
    }
}
