/*
 * Keeps a companion locked in place while a tom entity hugs it. eyes maps a hug tick to an eye
 * direction. hold freezes the dog's movement and faces it along a yaw copied from Tom when a hug
 * starts. reconcile ends the hug look once active fails, and otherwise replays hold at Tom's own
 * hugTick so both stay in step.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import net.minecraft.server.level.ServerLevel;

public final class embrace {
    private embrace() {}

    /// Eye direction for each moment of Tom's 96-tick hug.
    public static gaze eyes(float tick) {
        // Example: ticks 0-25, 56-63 and 96 on give CENTER, 30 gives (0, -0.8, 0), 40 gives x
        // -0.85, 70 gives (0, -0.8, 0) and 85 gives x 0.85.
        if (tick < 26 || tick >= 96 || tick >= 56 && tick < 64) return gaze.CENTER;
        if (tick < 38 || tick >= 64 && tick < 80) return new gaze(0, -0.8F, 0);
        return new gaze(tick < 56 ? -0.85F : 0.85F, 0, 0);
    }

    public static void hold(companion dog, tom tomEntity, int tick) {
        if (dog.ordinaryFace()) return;
        // Take Tom's hug facing only when a new hug starts; otherwise keep the
        // stored yaw.
        if (dog.hugLookTick() == 0 || dog.hugLookFrom() != tomEntity.m_19879_())
            dog.getPersistentData().m_128350_("HugYaw",
                    tomEntity.getPersistentData().m_128457_("HugFacing"));
        dog.hugLook(tomEntity.m_19879_(), tick);
        dog.expression(1);
        dog.m_21573_().m_26573_();
        // A move target at its own position with speed 0.0 stops any steering left over from
        // earlier goals.
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0.0);
        // With quietRest the dog is still stopped and marked as hugged, but its facing and
        // activity are left alone.
        if (dog.quietRest()) return;
        // Hold her still, facing along the stored yaw.
        dog.activity(activity.WATCH, 0);
        float yaw = dog.getPersistentData().m_128457_("HugYaw");
        dog.m_146922_(yaw); dog.f_20883_ = yaw; dog.m_5616_(yaw); dog.m_146926_(0);
        // The look target is 4 blocks out along the yaw at eye height, using x minus sin and z
        // plus cos so it lies straight ahead of the set body yaw.
        dog.m_21563_().m_24950_(dog.m_20185_() - Math.sin(Math.toRadians(yaw)) * 4,
                dog.m_20188_(), dog.m_20189_() + Math.cos(Math.toRadians(yaw)) * 4, 0, 0);
    }

    /// Whether the hug is still going on: Tom must be hugging, available and
    /// touching this dog.
    public static boolean active(companion dog) {
        if (dog.hugLookTick() <= 0 || !(dog.m_9236_().m_6815_(dog.hugLookFrom())
                instanceof tom tomEntity)) return false;
        return tomEntity.hugging(dog) && nuzzling.available(tomEntity, dog)
                && nuzzling.touching(tomEntity, dog);
    }

    public static void reconcile(companion dog) {
        // Only acts on the server and only while a hug look is set.
        if (!(dog.m_9236_() instanceof ServerLevel) || dog.hugLookTick() == 0) return;
        if (!active(dog)) { dog.hugLook(-1, 0); return; }
        if (!(dog.m_9236_().m_6815_(dog.hugLookFrom()) instanceof tom tomEntity)) return;
        int replicated = tomEntity.hugTick();
        // Replaying hold with Tom's hugTick keeps this dog on Tom's timeline instead of its own
        // count.
        hold(dog, tomEntity, replicated);
    }
}
