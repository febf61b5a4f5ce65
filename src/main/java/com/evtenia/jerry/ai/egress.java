/*
 * Steers a companion up out of its cellar toward an owner standing well above it, one call per
 * tick. A long guard drops any stored progress whenever the climb no longer applies. Otherwise a
 * climb plan from clamber.prepare is stored under KEY, the dog walks to the plan's foot, and then
 * clamber.advance takes over until it reports a non-zero result. The return value is true only
 * while this code is driving the dog's movement.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class egress {
    /**
     * Persistent-data key for the climb state, which holds the plan under "Climb" and a call
     * counter under "Age"; removing it means the next start goes through clamber.prepare again.
     */
    private static final String KEY = "CellarExit";

    private egress() {}

    static boolean tick(companion dog, LivingEntity owner) {
        // Only a server level can run the climb; elsewhere nothing is stored or changed.
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        // Once a climb has started, keep going even if it would no longer be needed.
        if (dog.cellar == null || (state.m_128456_() && !clamber.needed(dog))
                || !dog.seenCellar || dog.monster() || dog.isImpostor()
                || owner == null || !owner.m_6084_() || owner.m_9236_() != level
                || owner.m_20186_() < dog.cellar.m_123342_() + 7.5
                || dog.m_20280_(owner) > 64.0 * 64.0 || dog.m_20159_() || dog.m_20160_()
                || dog.m_21523_() || dog.m_21827_() || dog.m_21525_() || dog.working()
                || dog.m_5448_() != null || dog.scenePose() != 0 || dog.funnyTick() != 0) {
            // Any failing guard wipes the stored climb, so an interrupted climb never resumes
            // halfway.
            dog.getPersistentData().m_128473_(KEY);
            return false;
        }
        if (state.m_128456_()) {
            // New plans are only tried on every 20th value of f_19797_, which limits how often
            // clamber.prepare runs.
            if (dog.f_19797_ % 20 != 0) return false;
            CompoundTag data = clamber.prepare(level, dog);
            // A null plan stores nothing, so the state stays empty and the next attempt comes 20
            // ticks later.
            if (data == null) return false;
            state.m_128365_("Climb", data);
            dog.getPersistentData().m_128365_(KEY, state);
        }

        CompoundTag data = state.m_128469_("Climb");
        // Age counts calls since the plan was stored; after 700 the climb is abandoned even if it
        // is still valid.
        int age = state.m_128451_("Age") + 1;
        state.m_128405_("Age", age);
        if (age > 700 || !clamber.valid(level, dog, data)) {
            dog.getPersistentData().m_128473_(KEY);
            dog.m_21573_().m_26573_();
            return false;
        }

        int phase = data.m_128451_("Phase");
        dog.activity(activity.FOLLOW, 0);
        // In phase 0 the dog must first reach the foot. Within 1.2 horizontally and 1.25
        // vertically it is steered straight at the point at 0.8; farther away a path is requested
        // only when Age is 1, 21, 41 and so on, rather than on every call.
        if (phase == 0 && !clamber.atFoot(level, dog, data)) {
            Vec3 foot = clamber.foot(data);
            if (dog.m_20182_().m_82546_(foot).m_165925_() < 1.2 * 1.2
                    && Math.abs(dog.m_20186_() - foot.f_82480_) < 1.25) {
                dog.m_21573_().m_26573_();
                dog.m_21566_().m_6849_(foot.f_82479_, foot.f_82480_, foot.f_82481_, 0.8);
            } else if (age % 20 == 1) dog.m_21573_().m_26519_(
                    foot.f_82479_, foot.f_82480_, foot.f_82481_, 1.0);
            return true;
        }

        // At the foot of the climb, stop using the pathfinder and let the climb
        // controller move her.
        dog.m_21573_().m_26573_();
        // Zero from clamber.advance means the climb goes on; any other value ends it and clears
        // the state, so the method returns true only while advance returns zero.
        int result = clamber.advance(level, dog, data);
        if (result != 0) dog.getPersistentData().m_128473_(KEY);
        return result == 0;
    }
}
