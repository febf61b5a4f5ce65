// Stand-in for Minecraft's Camera: the viewer's position and entity, set up each frame from the camera entity, for running the mod without the game.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private boolean detached;

    public Camera() {
    }

    // Places the camera at the entity's eyes, facing where it faces (mixin target).
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partial) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        if (entity == null) return;
        Vec3 eyes = entity.m_20299_(partial);
        m_90584_(eyes.f_82479_, eyes.f_82480_, eyes.f_82481_);
    }

    protected void m_90584_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public Vec3 m_90583_() {
        return position;
    }

    public Entity m_90592_() {
        return entity;
    }

    // What the camera is inside: water when the block at the eye holds water.
    public FogType m_167685_() {
        if (level == null) return FogType.NONE;
        return level.m_6425_(BlockPos.m_274446_(position)).m_205070_(FluidTags.f_13131_) ? FogType.WATER : FogType.NONE;
    }
}
