/*
 * Keeps one strike per plan. begin stores a random token both in the plan's StrikePerformance tag
 * and in the dog's persistent data. Later checks require both copies to match, along with the
 * recorded dog, cat, revision, activity and clip. The frame helpers map ticks onto the strike
 * clip, which runs from HIGH_START to HIGH_START + DURATION.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Timing and ownership checks for the dog's strike on the cat. */
public final class strike {
    public static final String KEY = "StrikePerformance";
    private static final String RECEIPT = "JerryCatFight";
    public static final int HIGH_START = 64;
    public static final int IMPACT = 12;
    public static final int DURATION = 26;
    public static final int CONTEXT = 200;
    /** Strike contact radius. */
    public static final double REACH = 2.1D;

    private strike() {
    }

    /**
     * For ticks 64 to 90, partial is clamped to 0..1 and the result capped at DURATION; e.g. tick
     * 70, partial 0.5 gives 6.5, and tick 90, partial 0.7 gives 26. Other ticks give -1.
     */
    public static float highFrame(int tick, float partial) {
        return tick >= HIGH_START && tick <= HIGH_START + DURATION
                ? Math.min(DURATION, tick - HIGH_START + Math.max(0F, Math.min(1F, partial))) : -1F;
    }

    public static float highFrame(float globalTick) {
        if (!Float.isFinite(globalTick) || globalTick < HIGH_START
                || globalTick > HIGH_START + DURATION) return -1F;
        return globalTick - HIGH_START;
    }

    /**
     * Adds up to 3 playback ticks plus the partial tick without crossing a boundary: below 64 the
     * cap is just under the next multiple of 32, otherwise 90. E.g. tick 30, playback 5, partial
     * 0.5 gives 33.5, capped to 31.999. Ticks outside 0..90 pass through.
     */
    public static float renderClock(int tick, int playbackTick, float partial) {
        if (tick < 0 || tick > HIGH_START + DURATION) return tick;
        float lowEnd = tick < HIGH_START
                ? ((tick / 32) + 1) * 32 - 0.001F : HIGH_START + DURATION;
        return Math.min(lowEnd, tick + Math.max(0, Math.min(3, playbackTick))
                + Math.max(0F, Math.min(1F, partial)));
    }

    static void begin(companion dog, performer cat, CompoundTag plan) {
        // A plan gets only one strike; later calls keep the first token.
        if (plan.m_128441_(KEY)) return;
        CompoundTag strike = new CompoundTag();
        strike.m_128362_("Token", UUID.randomUUID());
        strike.m_128362_("Dog", dog.m_20148_());
        strike.m_128362_("Cat", cat.m_20148_());
        strike.m_128356_("Revision", dog.actionRevision);
        plan.m_128365_(KEY, strike);
        dog.getPersistentData().m_128362_(RECEIPT, strike.m_128342_("Token"));
        sample(dog, cat, plan, CONTEXT);
    }

    static void sample(companion dog, performer cat, CompoundTag plan, int first) {
        CompoundTag strike = plan.m_128469_(KEY);
        strike.m_128405_("Activity", dog.activity().ordinal());
        strike.m_128359_("Clip", cat.clip());
        dog.confrontationTick(first);
    }

    static void retire(companion dog, performer cat, CompoundTag plan) {
        plan.m_128469_(KEY).m_128379_("Retired", true);
        sample(dog, cat, plan, -1);
    }

    /**
     * monster() must differ from Retired, so it is false before retire and true after. The
     * activity must still equal the one recorded by the latest sample.
     */
    static boolean ownsDog(companion dog, CompoundTag plan) {
        CompoundTag strike = plan.m_128469_(KEY);
        return dog != null && token(dog, strike) && strike.m_128403_("Dog")
                && strike.m_128342_("Dog").equals(dog.m_20148_()) && dog.isImpostor()
                && dog.actionRevision == strike.m_128454_("Revision")
                && dog.monster() != strike.m_128471_("Retired") && dog.scenePose() == 0
                && dog.ritualTick() == 0 && dog.cellarTick() < 0 && !dog.crawling()
                && dog.m_5448_() == null
                && dog.activity().ordinal() == strike.m_128451_("Activity");
    }

    static boolean ownsCat(performer cat, CompoundTag plan) {
        CompoundTag strike = plan.m_128469_(KEY);
        return cat != null && strike.m_128403_("Cat")
                && strike.m_128342_("Cat").equals(cat.m_20148_()) && cat.kind() == performer.MUTANT_CAT
                && cat.m_5448_() == null
                && cat.clip().equals(strike.m_128461_("Clip"));
    }

    static boolean performing(companion dog) {
        return dog.getPersistentData().m_128403_(RECEIPT);
    }

    static boolean canContinue(companion dog, performer cat, CompoundTag plan) {
        return ownsDog(dog, plan) && ownsCat(cat, plan) && !dog.m_21523_() && !cat.m_21523_();
    }

    static void clear(companion dog, CompoundTag plan) {
        // Only the holder of the matching token may clear, so a stale plan cannot end a newer
        // strike.
        if (dog == null || !token(dog, plan.m_128469_(KEY))) return;
        dog.confrontationTick(-1);
        dog.getPersistentData().m_128473_(RECEIPT);
    }

    private static boolean token(companion dog, CompoundTag strike) {
        return strike.m_128403_("Token") && dog.getPersistentData().m_128403_(RECEIPT)
                && strike.m_128342_("Token").equals(dog.getPersistentData().m_128342_(RECEIPT));
    }

    static void recover(companion dog, CompoundTag operation) {
        if (dog.confrontationTick() < 0 && !dog.getPersistentData().m_128403_(RECEIPT)) return;
        CompoundTag plan = operation.m_128469_("Confrontation");
        int phase = plan.m_128451_("Phase");
        // Keeps the strike only in phase 2 or 4, or in phase 3 once retired, with the plan neither
        // cancelled nor completed and the dog still owned. Otherwise it clears without the token
        // check that clear uses.
        if (plan.m_128471_("Cancelled") || plan.m_128471_("Completed")
                || !(phase == 2 || phase == 4 || phase == 3
                && plan.m_128469_(KEY).m_128471_("Retired")) || !ownsDog(dog, plan)) {
            dog.confrontationTick(-1);
            dog.getPersistentData().m_128473_(RECEIPT);
        }
    }
}
