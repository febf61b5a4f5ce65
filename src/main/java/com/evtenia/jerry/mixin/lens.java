/*
 * After vanilla has placed the first-person camera each frame, pulls it straight down by the
 * offset that collapse.drop computes for the viewed entity at the current partial tick.
 */
package com.evtenia.jerry.mixin;

import com.evtenia.jerry.client.collapse;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class lens {

    @Shadow
    protected abstract void m_90584_(double x, double y, double z);

    @Inject(method = "setup", at = @At("TAIL"))
    private void sink(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partial,
                      CallbackInfo info) {
        // Third-person views and a missing entity keep the vanilla position.
        if (detached || entity == null) {
            return;
        }
        double drop = collapse.drop(entity, partial);
        // Zero or negative drops are ignored, so the camera is never raised.
        if (drop <= 0.0) {
            return;
        }
        // Lower the first-person camera by the collapse offset.
        Vec3 at = ((Camera) (Object) this).m_90583_();
        // Only y changes: a camera at y 70.62 with a drop of 0.5 ends at 70.12.
        m_90584_(at.f_82479_, at.f_82480_ - drop, at.f_82481_);
    }
}
