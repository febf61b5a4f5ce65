/*
 * Computes where a carried companion is drawn: a world position, its offset from the companion's
 * interpolated position, and a yaw. forEntity returns a value only for an impostor, non-monster
 * companion in scene pose 8 riding a kind-2 performer playing clip "claim" or "domain_grip", and
 * null otherwise. domain_grip uses clutch.passengerOffset and keeps the actor's blended yaw, while
 * claim goes through sample, which takes both its offset and its yaw from seizure.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.clutch;
import com.evtenia.jerry.ai.seizure;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record clasping(Vec3 position, Vec3 translation, float yaw) {

    public static clasping forEntity(companion dog, float partial) {
        clasping snapped = null;
        if (dog.isImpostor() && !dog.monster() && dog.scenePose() == climax.CAPTIVE
                && dog.m_20202_() instanceof performer actor && actor.kind() == performer.PICKLES
                && (actor.clip().equals("claim") || actor.clip().equals("domain_grip"))) {
            if (actor.clip().equals("domain_grip")) {
                float domainYaw = Mth.m_14189_(partial, actor.f_20884_, actor.f_20883_);
                var grip = new Vec3(actor.f_19790_, actor.f_19791_, actor.f_19792_).m_165921_(actor.m_20182_(), partial)
                        .m_82549_(clutch.passengerOffset(domainYaw, actor.clipAge() + partial));
                // translation is the grip point minus the companion's own interpolated position,
                // which is the shift that moves the companion from where it stands onto the grip.
                return new clasping(grip, grip.m_82546_(new Vec3(dog.f_19790_, dog.f_19791_, dog.f_19792_).m_165921_(dog.m_20182_(), partial)), domainYaw);
            }
            snapped = sample(new Vec3(actor.f_19790_, actor.f_19791_, actor.f_19792_), actor.m_20182_(), actor.f_20884_, actor.f_20883_, actor.clipAge(),
                    new Vec3(dog.f_19790_, dog.f_19791_, dog.f_19792_), dog.m_20182_(), partial);
        }
        return snapped;
    }

    /**
     * Takes raw previous and current values, interpolates every pair by the same partial, and
     * passes clipAge plus partial to both seizure calls so offset and yaw share one clip time.
     */
    static clasping sample(Vec3 previousActor, Vec3 actor, float previousActorYaw, float actorYaw, float clipAge,
                           Vec3 previousBody, Vec3 body, float partial) {
        float riderYaw = Mth.m_14189_(partial, previousActorYaw, actorYaw);
        var shoulders = previousActor.m_165921_(actor, partial)
                .m_82549_(seizure.passengerOffset(riderYaw, clipAge + partial));
        return new clasping(shoulders,
                shoulders.m_82546_(previousBody.m_165921_(body, partial)),
                seizure.passengerYaw(riderYaw, clipAge + partial));
    }
}
