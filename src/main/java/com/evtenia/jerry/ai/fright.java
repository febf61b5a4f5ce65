/*
 * Runs Jerry's shelter episode after a fought encounter. Its state lives in the fight tag under
 * Shelter, and while hideaway reports it active a copy is kept on Jerry's data under JerryShelter.
 * begin creates the state at most once per fight; controls and tick delegate to hideaway and drop
 * the copy when it ends; cancel ends it early. recover cancels a leftover copy unless the director
 * still runs matching state.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts Jerry's shelter episode after a fought encounter, keeps it running,
 * and clears a copy left behind across restarts.
 */
final class fright {
    private static final String KEY = "Shelter";
    private static final String OWN = "JerryShelter";

    private fright() {
    }

    static void begin(ServerLevel level, ServerPlayer sleeper, companion jerry, CompoundTag fight) {
        // Starts only once per fight, after confrontation.fought, with Jerry available, at
        // scenePose 0, not working, and in FOLLOW or IDLE.
        if (fight.m_128441_(KEY) || !confrontation.fought(fight)
                || !available(sleeper, jerry) || jerry.scenePose() != 0 || jerry.working()
                || (jerry.activity() != activity.FOLLOW
                && jerry.activity() != activity.IDLE)) {
            return;
        }
        CompoundTag state = new CompoundTag();
        state.m_128362_("Dog", jerry.m_20148_());
        state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // Health is the baseline: tick cancels the episode once m_21223_ falls below it.
        state.m_128350_("Health", jerry.m_21223_());
        fight.m_128365_(KEY, state);
        hideaway.begin(level, state, jerry);
        // The copy is stored only if hideaway actually started; it is an m_6426_ of the state.
        if (hideaway.active(state)) {
            jerry.getPersistentData().m_128365_(OWN, state.m_6426_());
        }
    }

    private static boolean owns(companion jerry, CompoundTag state) {
        // Ownership needs both the stored Dog UUID and the Dimension string to match this
        // non-impostor Jerry.
        return jerry != null && !jerry.isImpostor() && state.m_128403_("Dog")
                && state.m_128342_("Dog").equals(jerry.m_20148_())
                && state.m_128461_("Dimension")
                .equals(jerry.m_9236_().m_46472_().m_135782_().toString());
    }

    static boolean controls(ServerLevel level, companion jerry, CompoundTag fight) {
        CompoundTag state = fight.m_128469_(KEY);
        if (!owns(jerry, state)) {
            return false;
        }
        boolean active = hideaway.controls(level, state, jerry);
        if (!hideaway.active(state)) {
            jerry.getPersistentData().m_128473_(OWN);
        }
        return active;
    }

    static boolean tick(ServerLevel level, ServerPlayer sleeper, companion jerry, CompoundTag fight) {
        CompoundTag state = fight.m_128469_(KEY);
        if (!hideaway.active(state)) {
            return false;
        }
        // Any loss of ownership, of availability or of health cancels the whole episode.
        if (!owns(jerry, state) || !available(sleeper, jerry)
                || jerry.m_21223_() < state.m_128457_("Health")) {
            cancel(level, jerry, fight);
            return false;
        }
        // Comforted is set when the sleeper passes m_6047_, is closer than 9.0 by m_20280_, and
        // passes m_142582_ toward Jerry.
        if (sleeper.m_6047_() && sleeper.m_20280_(jerry) < 9.0
                && sleeper.m_142582_(jerry)) {
            state.m_128379_("Comforted", true);
        }
        hideaway.tick(level, state, jerry);
        if (!hideaway.active(state)) {
            jerry.getPersistentData().m_128473_(OWN);
        }
        return hideaway.active(state);
    }

    private static boolean available(ServerPlayer sleeper, companion jerry) {
        // Among many checks, the 576.0 limit is 24.0 squared, and ritual must not own Jerry.
        return jerry != null && !jerry.isImpostor() && jerry.m_6084_() && !jerry.monster()
                && sleeper.m_6084_() && !sleeper.m_5803_() && !sleeper.m_5833_()
                && jerry.m_9236_() == sleeper.m_9236_()
                && jerry.belongsToPlayer(sleeper)
                && sleeper.m_20280_(jerry) <= 576.0
                && !jerry.m_20159_() && !jerry.m_20160_() && !jerry.m_21523_()
                && jerry.m_5448_() == null && !jerry.m_20072_()
                && !jerry.m_20077_() && !jerry.m_6060_()
                && jerry.f_20916_ == 0 && !ritual.owns(jerry);
    }

    static void cancel(ServerLevel level, companion jerry, CompoundTag fight) {
        CompoundTag state = fight.m_128469_(KEY);
        // An empty state means no shelter was started, so there is nothing to cancel.
        if (state.m_128456_()) {
            return;
        }
        // hideaway receives Jerry only when he owns the state; otherwise it gets null.
        hideaway.cancel(level, state, owns(jerry, state) ? jerry : null);
        if (owns(jerry, state)) {
            jerry.getPersistentData().m_128473_(OWN);
        }
    }

    /** Cancels a shelter saved on the dog unless the director still runs it in the current encounter. */
    static void recover(ServerLevel level, companion jerry, CompoundTag fight) {
        CompoundTag copy = jerry.getPersistentData().m_128469_(OWN);
        if (copy.m_128456_()) {
            return;
        }
        CompoundTag state = fight.m_128469_(KEY);
        if (director.enabled(level.m_7654_()) && owns(jerry, state)
                && hideaway.active(state)) {
            return;
        }
        // When the copy's dimension differs from this level, HideChest is removed from the copy
        // before hideaway.cancel uses it.
        if (!copy.m_128461_("Dimension")
                .equals(level.m_46472_().m_135782_().toString())) {
            copy.m_128473_("HideChest");
        }
        hideaway.cancel(level, copy, jerry);
        jerry.getPersistentData().m_128473_(OWN);
    }
}
