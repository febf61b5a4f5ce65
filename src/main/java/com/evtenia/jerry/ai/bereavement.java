/*
 * Stamps each wolf with the day it was adopted and, in story mode with hurting pets enabled,
 * stages Tom's death once a later day begins. tick checks the day only every 20 ticks. It then
 * needs a linked companion at phase 2 or higher, with no ritual, liberation, intrigue or finished
 * epilogue in the way.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.tom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Wolf;

/** Tracks the day Tom was adopted and stages his loss in story mode. */
public final class bereavement {
    private static final String ADOPTED = "TomAdoptedDay";
    private bereavement() {}

    public static void adopted(Wolf wolf) {
        if (!(wolf.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = wolf.getPersistentData();
        // Written only once, so later calls keep the first day; the day is game time floor-divided
        // by 24000, e.g. 50000 gives day 2.
        if (!tag.m_128441_(ADOPTED))
            tag.m_128356_(ADOPTED, Math.floorDiv(level.m_7654_().m_129783_().m_46468_(), 24000));
    }

    public static boolean due(Wolf wolf) {
        if (!(wolf.m_9236_() instanceof ServerLevel level)) return false;
        adopted(wolf);
        long day = Math.floorDiv(level.m_7654_().m_129783_().m_46468_(), 24000);
        // True from the first tick of any later day, so a wolf adopted late in one day becomes due
        // at the next day boundary.
        return day > wolf.getPersistentData().m_128454_(ADOPTED);
    }

    /** True while the owner still has Tom and has not lost him. */
    public static boolean waiting(com.evtenia.jerry.entity.companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || dog.m_21805_() == null) return false;
        recovery family = recovery.get(level.m_7654_());
        return family.hasTom(dog.m_21805_()) && !family.lostTom(dog.m_21805_());
    }

    public static void tick(tom wolf) {
        if (!(wolf.m_9236_() instanceof ServerLevel level) || !wolf.m_6084_()
                || !wolf.m_21824_() || wolf.m_21805_() == null || wolf.scarred()
                || !playstyle.get(level.m_7654_()).story() || !config.STORY.get()
                || !config.HURT_PETS.get()) return;
        adopted(wolf);
        if (wolf.f_19797_ % 20 != 0 || !due(wolf)) return;
        com.evtenia.jerry.entity.companion dog = friendship.jerry(wolf);
        if (dog == null || dog.phase() < 2 || dog.isImpostor() || dog.monster()
                || ritual.owns(dog) || liberation.get(level.m_7654_()).active()
                || intrigue.get(level.m_7654_()).active() || epilogue.finished(level.m_7654_())) return;
        // Wait while a hug is still running.
        if (wolf.hugTick() > 0) return;
        wolf.cancelHug();
        wolf.cancelTask();
        wolf.m_8127_();
        remains body = discovery.leaveRemains(dog, wolf, true);
        // When no remains are left, nothing else changes, and the next 20-tick check tries again.
        if (body == null) return;
        dog.incidents = Math.max(1, dog.incidents);
        // Schedules the next incident at least 2400 ticks ahead, or PHASE_SECONDS in ticks if that
        // is longer; e.g. 300 seconds gives 6000.
        dog.nextIncident = dog.livedTicks + Math.max(2400,
                config.PHASE_SECONDS.get() * 20);
        // Marks the companion's opening complete, so ready returns true from then on.
        dog.getPersistentData().m_128379_("JerryOpeningComplete", true);
        tallies.record(dog, body);
    }
}
