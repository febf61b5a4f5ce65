/*
 * Computes where a captured dog sits during its captor's ritual poses, blended by partial tick.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.entity.companion;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Reconstructs the ritual in progress between two client frames.
 */
public record invocation(Vec3 position, Vec3 translation, float yaw) {
    /**
     * Null unless the dog is no monster, is in scene pose 8 and rides a monster companion in pose
     * 6 or 7; pose 7 selects the lowering motion.
     */
    public static invocation forEntity(companion dog, float partial) {
        if (dog.monster() || dog.scenePose() != climax.CAPTIVE || !(dog.m_20202_() instanceof companion captor)
                || !captor.monster() || captor.scenePose() != climax.HOLDING && captor.scenePose() != climax.LOWERING) {
            return null;
        }
        return sample(new Vec3(captor.f_19790_, captor.f_19791_, captor.f_19792_), captor.m_20182_(),
                captor.f_20884_, captor.f_20883_, captor.ritualFrame(partial), captor.scenePose() == climax.LOWERING,
                new Vec3(dog.f_19790_, dog.f_19791_, dog.f_19792_), dog.m_20182_(), partial);
    }

    static invocation sample(Vec3 previous, Vec3 current, float oldYaw, float yaw, float frame, boolean lowering,
                             Vec3 dogPrevious, Vec3 dogCurrent, float partial) {
        float facing = Mth.m_14189_(partial, oldYaw, yaw);
        Vec3 position = previous.m_165921_(current, partial).m_82549_(climax.passengerOffset(facing, frame, lowering));
        // translation is the offset from the dog's own interpolated position to the ritual spot.
        return new invocation(position, position.m_82546_(dogPrevious.m_165921_(dogCurrent, partial)),
                climax.passengerYaw(facing, frame, lowering));
    }
}
