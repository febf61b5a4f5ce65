/*
 * Starts and supervises a chest action run by stash for the companion, saving its action revision
 * and the value from m_21223_ in the checkup tag when the action starts. Each tick may start the
 * action on its own, then either lets stash.tick continue it or calls stash.cancel once that
 * snapshot no longer holds or an entry check fails.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

final class ransacking {
    private ransacking() {}

    /**
     * Returns false and leaves the tag unchanged when "Visitor" is present, an action is already
     * active or any companion check fails. stash.begin is evaluated last, so it runs only after
     * every other check passes.
     */
    static boolean begin(ServerLevel level, companion dog, CompoundTag checkup) {
        if (checkup.m_128403_("Visitor") || stash.active(checkup) || dog.m_21523_()
                || dog.m_5448_() != null || dog.f_20916_ > 0 || approached(level, dog)
                || !stash.begin(level, dog, checkup)) {
            return false;
        }
        checkup.m_128356_("ChestRevision", dog.actionRevision);
        checkup.m_128350_("ChestHealth", dog.m_21223_());
        dog.expression(1);
        return true;
    }

    static boolean tick(ServerLevel level, companion dog, CompoundTag checkup, int age) {
        // The automatic start needs no "PlanningChest" key and a hundredth age from 18080 on; age
        // 18100 tries to start, while 18150 does not.
        if (!stash.active(checkup) && !checkup.m_128441_("PlanningChest") && age >= 18080 && age % 100 == 0) {
            begin(level, dog, checkup);
        }
        if (!stash.active(checkup)) {
            return false;
        }
        // Only a strictly lower health value cancels, so an unchanged one lets the action
        // continue.
        if (dog.actionRevision == checkup.m_128454_("ChestRevision")
                && !(dog.m_21223_() < checkup.m_128457_("ChestHealth"))
                && dog.f_20916_ <= 0
                && !dog.m_21523_()
                && dog.m_5448_() == null
                && !approached(level, dog)) {
            return stash.tick(level, dog, checkup);
        }
        stash.cancel(level, dog, checkup);
        return false;
    }

    private static boolean approached(ServerLevel level, companion dog) {
        return level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_()
                && player.m_20280_(dog) < 9.0 && player.m_142582_(dog));
    }
}
