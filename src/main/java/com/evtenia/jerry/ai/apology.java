/*
 * Runs a one-time scene in which the impostor companion stops, turns to its owner and later spawns
 * a red "I'M SORRY" writing nearby. All progress lives in an Apology sub-tag of the shared
 * encounter tag. tick drives the scene once per game tick and returns true while the scene holds
 * the companion. cancel rolls an unfinished scene back, and recover removes writings whose stored
 * token, id or dimension no longer match the encounter. release returns control only if no other
 * behaviour has changed the companion's action since the scene began.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class apology {
    static final String KEY = "Apology";

    /**
     * Persistent-data key that stamps a spawned writing with the encounter's Token, so recover and
     * cancel only remove writings that belong to this encounter.
     */
    private static final String WRITING = "JerryApology";

    private apology() { }

    /**
     * cancel never clears this flag, so once tick has reached its final step the apology is never
     * replayed for the same encounter.
     */
    static boolean completed(CompoundTag encounter) {
        return encounter.m_128469_(KEY).m_128471_("Completed");
    }

    /**
     * Order matters: stop if already done, cancel if the preconditions fail, cancel if
     * interference is detected, and otherwise start only from a calm state. It returns true only
     * while the scene is actually running.
     */
    static boolean tick(ServerLevel level, ServerPlayer owner, companion fake,
                        CompoundTag encounter) {
        if (completed(encounter)) return false;
        CompoundTag state = encounter.m_128469_(KEY);
        if (!available(owner, fake, encounter)) {
            cancel(level, fake, encounter);
            return false;
        }
        // Revision and Health were saved at the start of the scene. A newer actionRevision means
        // another behaviour took over, and a lower Health value means the companion was hurt, so
        // the scene aborts instead of fighting either one.
        if (state.m_128471_("Speaking")
                && (fake.actionRevision != state.m_128454_("Revision")
                || fake.m_21223_() < state.m_128457_("Health"))) {
            cancel(level, fake, encounter);
            return false;
        }
        // The scene does not start while the companion fails these readiness checks: scenePose
        // must be 0, actionTicks at most 2, and activity FOLLOW, IDLE or WATCH. Failing them is
        // not a cancel; the scene simply tries again next tick.
        if (!state.m_128471_("Speaking")) {
            if (!fake.m_20096_() || fake.scenePose() != 0 || fake.actionTicks > 2
                    || (fake.activity() != activity.FOLLOW
                    && fake.activity() != activity.IDLE
                    && fake.activity() != activity.WATCH)) return false;
            // Saves identity, revision, health and face. Later ticks use these values to detect
            // interference, and release uses them to restore the original expression.
            state.m_128379_("Speaking", true);
            state.m_128362_("Dog", fake.m_20148_());
            state.m_128356_("Revision", fake.actionRevision);
            state.m_128350_("Health", fake.m_21223_());
            state.m_128405_("Face", fake.expression());
            state.m_128405_("Tick", 0);
            encounter.m_128365_(KEY, state);
        }
        // Guards against a second call in the same game tick, which would otherwise advance Tick
        // twice.
        if (state.m_128441_("Sample") && state.m_128454_("Sample") == level.m_46467_()) return true;
        state.m_128356_("Sample", level.m_46467_());
        int tick = state.m_128451_("Tick");
        fake.voiceResponsive(false);
        fake.m_21573_().m_26573_();
        fake.attention(owner.m_19879_());
        fake.m_21563_().m_24960_(owner, 12.0F, 8.0F);
        // Timeline by Tick: 0-59 upright with expression 7, 60-139 upright with 5, and from 140
        // idle with 5. For example, at tick 160 the companion is idle, shows 5, and calls write
        // again if no writing exists yet.
        fake.activity(tick < 140 ? activity.UPRIGHT : activity.IDLE, 0);
        fake.expression(tick < 60 ? 7 : 5);
        if (tick >= 140 && !state.m_128471_("Written") && tick % 20 == 0) {
            write(level, fake, encounter, state);
        }
        state.m_128405_("Tick", tick + 1);
        // When the value read is 240, the 241st sampled tick, the scene ends. release hands the
        // companion back, and Completed stops any future runs.
        if (tick < 240) return true;
        release(fake, state);
        state.m_128379_("Speaking", false);
        state.m_128379_("Completed", true);
        return false;
    }

    /**
     * All-or-nothing gate. The encounter must have a Token, this companion as Actor, be waiting
     * for "pickles" or have PicklesVisitDue set, and have no Visitor or Departure. The owner and
     * companion must also pass every check below, including the 144.0 owner-distance bound and the
     * impostor and non-monster tests.
     */
    private static boolean available(ServerPlayer owner, companion fake, CompoundTag encounter) {
        return encounter.m_128403_("Token") && encounter.m_128403_("Actor")
                && encounter.m_128342_("Actor").equals(fake.m_20148_())
                && ("pickles".equals(encounter.m_128461_("WaitingFor"))
                || encounter.m_128471_("PicklesVisitDue"))
                && !encounter.m_128403_("Visitor") && !encounter.m_128441_("Departure")
                && owner.m_6084_() && !owner.m_5803_() && !owner.m_5833_()
                && owner.m_9236_() == fake.m_9236_() && owner.m_20280_(fake) <= 144.0D
                && owner.m_142582_(fake) && fake.m_6084_() && fake.isImpostor()
                && !fake.monster() && !fake.m_20159_() && !fake.m_20160_()
                && !fake.m_21523_() && fake.f_20916_ == 0 && fake.m_5448_() == null
                && !fake.m_20072_() && !fake.m_20077_() && !fake.m_6060_();
    }

    /**
     * Any failure returns before Written is set, so tick retries every 20 ticks (140, 160 ...
     * 240). The writing carries the encounter Token and an Expires time 900 ticks ahead.
     */
    private static void write(ServerLevel level, companion fake, CompoundTag encounter,
                              CompoundTag state) {
        scrawls.Placement spot = scrawls.find(level, fake.m_20183_(), "I'M SORRY");
        if (spot == null) return;
        performer writing = jerry.STORY_ACTOR.get().m_20615_(level);
        if (writing == null) return;
        writing.kind(performer.WRITING);
        writing.words("I'M SORRY");
        writing.clip("red");
        writing.m_7678_(spot.x(), spot.y(), spot.z(), spot.yaw(), 0.0F);
        writing.m_20242_(true);
        writing.f_19794_ = true;
        writing.getPersistentData().m_128362_(WRITING, encounter.m_128342_("Token"));
        writing.getPersistentData().m_128356_("Expires", level.m_46467_() + 900L);
        // The UUID and Written are recorded only after the level accepts the entity, so a rejected
        // spawn is retried on a later attempt.
        if (!level.m_7967_(writing)) return;
        state.m_128362_("Writing", writing.m_20148_());
        state.m_128379_("Written", true);
    }

    /**
     * Entities without the WRITING tag are ignored. A tagged writing is removed unless the
     * encounter keeps the same Token, the Apology state still records this writing's UUID, and the
     * writing's dimension string equals the encounter's Dimension.
     */
    static void recover(performer writing, CompoundTag encounter) {
        if (!writing.getPersistentData().m_128403_(WRITING)) return;
        CompoundTag state = encounter.m_128469_(KEY);
        if (!encounter.m_128403_("Token")
                || !writing.getPersistentData().m_128342_(WRITING)
                .equals(encounter.m_128342_("Token"))
                || !state.m_128403_("Writing")
                || !state.m_128342_("Writing").equals(writing.m_20148_())
                || !writing.m_9236_().m_46472_().m_135782_().toString()
                .equals(encounter.m_128461_("Dimension"))) writing.m_146870_();
    }

    static void cancel(ServerLevel level, companion fake, CompoundTag encounter) {
        CompoundTag state = encounter.m_128469_(KEY);
        // An empty Apology state means the scene never started, so there is nothing to undo.
        if (state.m_128456_()) return;
        if (fake != null && state.m_128471_("Speaking")) release(fake, state);
        // The writing is removed only if it can be found by UUID in this level as a performer and
        // carries the current Token. A writing stamped with a different token is left alone.
        if (state.m_128403_("Writing")
                && level.m_8791_(state.m_128342_("Writing")) instanceof performer writing
                && (writing.getPersistentData().m_128403_(WRITING)
                && encounter.m_128403_("Token")
                && writing.getPersistentData().m_128342_(WRITING)
                .equals(encounter.m_128342_("Token")))) writing.m_146870_();
        state.m_128473_("Writing");
        state.m_128379_("Speaking", false);
        // A completed scene keeps its counters. An unfinished one is reset to Tick 0 and can
        // attempt writing again, so it restarts from the beginning.
        if (!completed(encounter)) {
            state.m_128473_("Written");
            state.m_128473_("Sample");
            state.m_128405_("Tick", 0);
        }
    }

    /**
     * The companion is left untouched unless Dog and Revision still match the snapshot.
     * Expressions 5 and 7 belong to the scene, so they are swapped back to the saved Face, and
     * UPRIGHT or IDLE becomes FOLLOW.
     */
    private static void release(companion fake, CompoundTag state) {
        if (!state.m_128403_("Dog") || !state.m_128342_("Dog").equals(fake.m_20148_())
                || fake.actionRevision != state.m_128454_("Revision")) return;
        if (fake.expression() == 5 || fake.expression() == 7)
            fake.expression(state.m_128451_("Face"));
        if (fake.activity() == activity.UPRIGHT || fake.activity() == activity.IDLE) {
            fake.m_21573_().m_26573_();
            fake.activity(activity.FOLLOW, 0);
        }
    }
}
