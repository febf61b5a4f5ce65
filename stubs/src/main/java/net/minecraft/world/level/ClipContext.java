// Stand-in for Minecraft's ClipContext: a ray cast's ends, which block shapes stop it and which fluids, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.of(entity);
    }

    public Vec3 from() { return from; }
    public Vec3 to() { return to; }

    // The shape of a block that stops this ray.
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.m_60742_(level, pos, collisionContext) : state.shape(level, pos, collisionContext);
    }

    public boolean fluidCounts(FluidState state) {
        return switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> !state.m_76178_() && state.amount() == 8;
            case ANY -> !state.m_76178_();
        };
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY
    }
}
