/*
 * Ends a meal. release clears the CONTROL flag in the companion's persistent data, turns pose 30
 * back to 0 and sets FOLLOW. dispose also removes the rescue-tagged remains that the meal left.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

// Ends the meal cycle: releases the companion and removes the remains it left.
public final class feeding {
    static final String KEY = "Meal";

    private static final String CONTROL = "JerryCavernMeal";

    private feeding() {
    }

    static void release(companion real) {
        // Nothing happens unless the flag is present, so repeated calls never reset an activity
        // set after the meal.
        if (real == null || !real.getPersistentData().m_128441_(CONTROL)) {
            return;
        }
        real.getPersistentData().m_128473_(CONTROL);
        if (real.scenePose() == captivity.EATING) {
            real.scenePose(0);
        }
        real.activity(activity.FOLLOW, 0);
    }

    static void dispose(ServerLevel level, companion real, CompoundTag visit) {
        // The companion is released even when level is null; only the cleanup of remains needs the
        // level.
        release(real);
        if (level == null) {
            return;
        }
        CompoundTag meal = visit.m_128469_(KEY);
        // Removes every remains with mark 0 inside domain that carries a rescue Token. Separately,
        // it removes the entity under the stored Carcass UUID if it is still a remains.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof remains corpse
                    && corpse.mark() == 0
                    && domain.contains(corpse.m_20183_())
                    && corpse.getPersistentData().m_128469_("JerryPicklesRescue")
                    .m_128403_("Token")) {
                corpse.m_146870_();
            }
        }
        if (meal.m_128403_("Carcass")
                && level.m_8791_(meal.m_128342_("Carcass")) instanceof remains body) {
            body.m_146870_();
        }
    }
}
