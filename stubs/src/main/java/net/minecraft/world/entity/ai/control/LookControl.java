// Stand-in for Minecraft's LookControl: turns a mob's head toward a wanted point a little each tick, for running the mod without the game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a look target for two ticks, then eases the head back toward the body.
 */
public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24940_;
    protected double f_24941_;
    protected double f_24942_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Vec3 point) {
        m_24946_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    public void m_24960_(Entity entity, float yawSpeed, float maxPitch) {
        double eyeY = entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D;
        m_24950_(entity.m_20185_(), eyeY, entity.m_20189_(), yawSpeed, maxPitch);
    }

    public void m_24946_(double x, double y, double z) {
        m_24950_(x, y, z, f_24937_.m_8085_(), f_24937_.m_8132_());
    }

    public void m_24950_(double x, double y, double z, float yawSpeed, float maxPitch) {
        f_24940_ = x;
        f_24941_ = y;
        f_24942_ = z;
        f_24938_ = yawSpeed;
        f_24939_ = maxPitch;
        f_186068_ = 2;
    }

    /**
     * Unlike Minecraft's, this tick never resets pitch to zero first and never clamps head yaw to
     * the body while the mob navigates.
     */
    public void m_8128_() {
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24940_ - f_24937_.m_20185_();
            double dy = f_24941_ - f_24937_.m_20188_();
            double dz = f_24942_ - f_24937_.m_20189_();
            double flat = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5D || flat > 1.0E-5D) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, flat));
                f_24937_.m_5616_(m_24991_(f_24937_.m_6080_(), yaw, f_24938_));
                f_24937_.m_146926_(m_24991_(f_24937_.m_146909_(), pitch, f_24939_));
            }
        } else {
            f_24937_.m_5616_(m_24991_(f_24937_.m_6080_(), f_24937_.f_20883_, 10.0F));
        }
    }

    // Turns from one angle toward another by at most the step.
    protected float m_24991_(float from, float to, float step) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-step, Math.min(step, diff));
    }
}
