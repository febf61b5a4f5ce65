/*
 * Tracks in a tag the arrival day and the point at which a disguised companion turns strange, and
 * makes it trail its owner while disguised. advance counts waiting calls and forces the strange
 * flag after 600, or after 400 when the footprint is visible. Until then it keeps the age below
 * 18000, and afterwards at 18000 or more. follow clears scene state, then walks toward the owner
 * or looks at them.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

final class masquerade {

    private masquerade() {}

    static void begin(CompoundTag state, long dayTime) {
        state.m_128356_("ArrivalDay", chronology.day(dayTime));
        state.m_128379_("Strange", false);
        state.m_128405_("CompanyWait", 0);
    }

    static int advance(CompoundTag state, String ageKey, long dayTime) {
        return advance(state, ageKey, dayTime, true);
    }

    static int advance(CompoundTag state, String ageKey, long dayTime,
            boolean footprintVisible) {
        int age = state.m_128451_(ageKey);
        // A tag without ArrivalDay is initialized on its first advance; an age already at 18000 or
        // more starts out strange.
        if (!state.m_128441_("ArrivalDay")) {
            begin(state, dayTime);
            state.m_128379_("Strange", age >= 18000);
        }
        int waited = Math.min(600, state.m_128451_("CompanyWait") + 1);
        state.m_128405_("CompanyWait", waited);
        if (!state.m_128471_("Strange") && (waited >= 600
                || footprintVisible && waited >= 400)) {
            state.m_128379_("Strange", true);
            // Setting age to 17999 makes the increment below land exactly on 18000 at the moment
            // it turns strange.
            age = 18000 - 1;
        }
        age = state.m_128471_("Strange") ? Math.max(18000, age + 1)
                : Math.min(18000 - 1, age + 1);
        state.m_128405_(ageKey, age);
        return age;
    }

    /** Marks the state as strange without advancing the age. */
    static void reveal(CompoundTag state) {
        state.m_128379_("Strange", true);
    }

    static void follow(companion fake, LivingEntity owner) {
        taunting.cancel(fake);
        fake.voiceResponsive(false);
        fake.expression(0);
        fake.cue(0, 0);
        fake.scenePose(0);
        if (fake.m_20159_() || fake.m_20160_()) return;
        fake.activity(activity.FOLLOW, 0);
        if (fake.m_20280_(owner) > 9.0) {
            // Beyond 3 blocks (9 squared), the path is only re-issued every 10 ticks.
            if (fake.f_19797_ % 10 == 0) fake.m_21573_().m_5624_(owner, 1.0);
        } else {
            fake.m_21573_().m_26573_();
            if (fake.m_142582_(owner)) fake.m_21563_().m_24960_(owner, 10.0f, 8.0f);
        }
    }
}
