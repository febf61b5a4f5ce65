/*
 * Plays a short scripted roll for one dog. begin locks the current body yaw and clears navigation.
 * tick then holds that yaw and slides the dog along it by eased amounts until the dog leaves the
 * roll activity, changes face or pose, dies, or its path is blocked.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class rolling {
    public static final int DURATION = 26;
    private final companion dog;
    private float yaw;
    private int age;
    private boolean active;
    private boolean blocked;

    public rolling(companion dog) { this.dog = dog; }

    public void begin() {
        yaw = dog.f_20883_;
        age = 0;
        active = true;
        blocked = false;
        dog.m_21573_().m_26573_();
    }

    public void tick() {
        if (!active) return;
        if (dog.activity() != activity.ROLL || !dog.ordinaryFace() || dog.scenePose() != 0 || !dog.m_6084_()) {
            active = false;
            return;
        }
        dog.m_21573_().m_26573_();
        dog.m_146922_(yaw);
        dog.m_5616_(yaw);
        dog.f_20883_ = yaw;

        double step = travel(age + 1) - travel(age++);
        // A blocked roll stays blocked until the next begin, but age still advances.
        if (blocked || step == 0.0 || !dog.m_20096_() || dog.m_20072_() || dog.m_20159_()) return;
        double heading = Math.toRadians(yaw);
        Vec3 motion = new Vec3(Math.cos(heading) * step, 0.0, Math.sin(heading) * step);
        AABB bounds = dog.m_20191_().m_82383_(motion);
        // Stop for good once the path leaves the border, hits a block or has no ground below.
        if (!dog.m_9236_().m_6857_().m_61935_(bounds)
                || !dog.m_9236_().m_45756_(dog, bounds)
                || dog.m_9236_().m_45756_(dog, bounds.m_82386_(0.0, -0.15, 0.0))) {
            blocked = true;
            return;
        }
        dog.m_6478_(MoverType.SELF, motion);
    }

    /**
     * Offset eased in and out over ages 5 to 21: nothing before age 5, half of the 0.84375-block
     * total at age 13, all of it from age 21.
     */
    private static double travel(int age) {
        double p = Math.max(0.0, Math.min(1.0, (age - 5) / 16.0));
        double eased = p < 0.5 ? 4.0 * p * p * p : 1.0 - Math.pow(-2.0 * p + 2.0, 3.0) / 2.0;
        return 3.0 * 0.28125 * eased;
    }
}
