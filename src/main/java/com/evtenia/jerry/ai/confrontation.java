/*
 * Runs a scripted encounter between a companion (the fake) and a performer (the cat), keeping all
 * progress in a "Confrontation" compound inside the caller's data tag so it survives saves. Each
 * game tick the caller invokes tick, which checks both actors and the recorded pair, then
 * dispatches on the stored phase: approach, warning, optional exit from a cage, fight, recoil and
 * retreat, with next resetting the per-phase tick counter at every change. An interrupted run is
 * marked Cancelled and its actors restored; defer and retry let it pause and later resume from
 * where it stopped. Helpers such as snare, strike, recoil and retreat read and write the same
 * state compound.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.gibbet;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.network.cuesheet;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class confrontation {
    public static final String KEY = "Confrontation";
    /**
     * Phase codes stored under "Phase"; tick dispatches on them and next writes them.
     */
    private static final int APPROACH = 0;
    private static final int WARNING = 1;
    private static final int FIGHT = 2;
    private static final int RETREAT = 3;
    private static final int RECOIL = 4;
    private static final int EXIT = 5;
    /**
     * Counted in ticks of the approach phase; once reached, the approach is cancelled.
     */
    private static final int APPROACH_LIMIT = 600;
    /**
     * Fight ticks beyond which the dog gives up and moves to RETREAT, even with fewer than three
     * strikes.
     */
    private static final int FIGHT_LIMIT = 360;
    /**
     * Starting value of the "RetryTicks" countdown that retry consumes one game tick at a time.
     */
    private static final int RETRY_DELAY = 100;
    static final int DYING_AFTER = 100;

    private confrontation() {
    }

    /**
     * A run is active once a cat is recorded and it has not yet ended in either outcome.
     */
    public static boolean active(CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        return state.m_128403_("Cat") && !state.m_128471_("Completed") && !state.m_128471_("Cancelled");
    }

    public static boolean completed(CompoundTag data) {
        return data.m_128469_(KEY).m_128471_("Completed");
    }

    public static boolean exiting(CompoundTag data) {
        return active(data) && data.m_128469_(KEY).m_128451_("Phase") == EXIT;
    }

    /**
     * Three strikes is the point at which the fight has landed its final blow; a cancelled run
     * never counts, even if it got that far.
     */
    public static boolean fought(CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        return !state.m_128471_("Cancelled") && state.m_128451_("Strikes") >= 3;
    }

    /**
     * A retry is pending only when the run was cancelled and a countdown was left behind by defer.
     */
    static boolean retrying(CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        return state.m_128471_("Cancelled") && state.m_128441_("RetryTicks");
    }

    /**
     * Pauses the run without touching the actors. When nothing was recorded yet, the pair is
     * captured in APPROACH and marked Restored, so cancel and restore later leave the live actors
     * alone. An existing countdown is kept, so deferring again never restarts the wait.
     */
    static void defer(ServerLevel level, companion fake, performer cat, CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        if (!state.m_128403_("Cat")) {
            state.m_128362_("Cat", cat.m_20148_());
            state.m_128362_("Dog", fake.m_20148_());
            state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            state.m_128405_("Face", fake.expression());
            state.m_128405_("CatKind", cat.kind());
            state.m_128405_("Phase", APPROACH);
            state.m_128379_("Restored", true);
        }
        state.m_128379_("Cancelled", true);
        if (state.m_128471_("Cancelled") && !state.m_128441_("RetryTicks")) {
            state.m_128405_("RetryTicks", RETRY_DELAY);
        }
        data.m_128365_(KEY, state);
    }

    /**
     * Returns true only on the call that actually resumes the run; every earlier call checks
     * preconditions and counts down. A run that already has three strikes resumes in RETREAT, one
     * that was leaving resumes in EXIT, and anything else restarts the approach with the strike
     * count reset.
     */
    static boolean retry(ServerLevel level, ServerPlayer owner, companion fake, performer cat, CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        boolean departing = state.m_128451_("Strikes") >= 3;
        boolean leaving = state.m_128451_("Phase") == EXIT;
        // Immersion lets a finished fight resume even while the cat fails the usual ground and
        // position checks below, as long as retreat accepts the cat's current state.
        boolean immersion = departing && retreat.canResumeImmersion(cat, state);
        if (!retrying(data) || !valid(level, owner, fake, cat) || !samePair(level, state, fake, cat)
                || !appraisal.freeForRetry(fake)
                || !fake.m_21573_().m_26571_() || cat.m_21523_() || !(immersion
                || !cat.m_21525_() && !cat.m_20068_() && cat.m_20096_() && !cat.m_20072_())
                || cat.m_5448_() != null
                || !(cat.clip().equals("idle") || leaving && cat.clip().equals("seated"))
                || !cat.m_21573_().m_26571_() || cat.m_20077_())
            return false;
        // A run resuming straight into RETREAT needs the cat in kind 1; the exit and approach
        // resumes accept kind 0 or 1.
        if (departing && !leaving ? cat.kind() != performer.MUTANT_CAT : cat.kind() != performer.CAT && cat.kind() != performer.MUTANT_CAT)
            return false;
        // A fresh approach needs the same conditions that start the warning: line of sight to the
        // dog and room for both, unless the snare still holds the cat.
        if (!departing && !leaving && !snare.held(level, cat, state)
                && (!cat.m_142582_(fake) || !monsterSpace(level, fake)
                || !intrusion.inspectionSpace(level, cat.m_20182_())))
            return false;
        long now = level.m_46467_();
        // Counts at most once per game time, so several calls in the same tick do not drain the
        // countdown faster.
        if (state.m_128441_("RetrySample") && state.m_128454_("RetrySample") == now)
            return false;
        state.m_128356_("RetrySample", now);
        // With RetryTicks at 100 the countdown spends 100 game ticks reaching zero and resumes on
        // the 101st.
        int remaining = state.m_128451_("RetryTicks");
        if (remaining > 0) {
            state.m_128405_("RetryTicks", remaining - 1);
            return false;
        }
        // Saves how far the interrupted warning got, so resumeWarning continues the dialogue there
        // instead of replaying it.
        if (state.m_128451_("Phase") == WARNING && !state.m_128441_("WarningProgress"))
            state.m_128405_("WarningProgress", state.m_128451_("Ticks"));
        // Drops the cancellation, both per-tick sample guards and leftover performance data, so
        // the resumed phase starts clean.
        for (String key : new String[] {
                "Cancelled", "RetryTicks", "RetrySample", "Sample", "Restored", "StrikePerformance",
                "Recoil", "Departure", "StrikeTick"}) {
            state.m_128473_(key);
        }
        if (!immersion)
            state.m_128473_("CatWaterRetreat");
        state.m_128405_("Face", fake.expression());
        if (leaving) {
            state.m_128473_("ExitTarget");
            state.m_128473_("ExitDogTarget");
            state.m_128473_("ExitRetryAt");
            next(state, EXIT);
        } else if (departing) {
            next(state, RETREAT);
            strike.begin(fake, cat, state);
            // Beginning and then retiring the strike recreates the performance record that retreat
            // and restore check ownership against.
            strike.retire(fake, cat, state);
        } else {
            state.m_128405_("Strikes", 0);
            next(state, APPROACH);
        }
        // Caps the caller's "Age" value at 18200 while resuming.
        data.m_128405_("Age", Math.min(data.m_128451_("Age"), 18200));
        return true;
    }

    /**
     * Advances the run by one game tick. Returns true while it is still running and false when it
     * has not started, has ended, or was cancelled on this call.
     */
    public static boolean tick(ServerLevel level, ServerPlayer owner, companion fake, performer cat,
                               CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        data.m_128365_(KEY, state);
        if (state.m_128471_("Completed") || state.m_128471_("Cancelled"))
            return false;
        if (!valid(level, owner, fake, cat)) {
            cancel(level, fake, cat, data);
            return false;
        }
        // The first successful call records the pair and dimension; a monster-form dog, a dog in a
        // scene pose, or a cat of any kind other than 0 or 1 keeps the run from starting.
        if (!state.m_128403_("Cat")) {
            if (fake.monster() || fake.scenePose() != 0
                    || cat.kind() != performer.CAT && cat.kind() != performer.MUTANT_CAT)
                return false;
            state.m_128362_("Cat", cat.m_20148_());
            state.m_128362_("Dog", fake.m_20148_());
            state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            state.m_128405_("Face", fake.expression());
            state.m_128405_("CatKind", cat.kind());
            state.m_128405_("Phase", APPROACH);
        }
        // A different cat, dog or dimension from the recorded ones cancels the run instead of
        // carrying the old state over.
        if (!samePair(level, state, fake, cat)) {
            cancel(level, fake, cat, data);
            return false;
        }
        long now = level.m_46467_();
        // A second call in the same game tick returns early, so phases never advance twice per
        // tick.
        if (state.m_128441_("Sample") && state.m_128454_("Sample") == now)
            return true;
        state.m_128356_("Sample", now);
        int phase = state.m_128451_("Phase");
        int tick = state.m_128451_("Ticks");
        state.m_128405_("Ticks", tick + 1);
        // If another strike performance has taken over either actor, the run stops; retreat
        // progress is paused only when the strike still owns the cat.
        if ((phase == FIGHT || phase == RECOIL || phase == RETREAT) && state.m_128441_("StrikePerformance")
                && !strike.canContinue(fake, cat, state)) {
            if (strike.ownsCat(cat, state))
                retreat.pause(level, state);
            state.m_128379_("Cancelled", true);
            restore(fake, cat, state);
            return false;
        }
        if (phase == RECOIL && !recoil.canContinue(fake, cat, state)) {
            state.m_128379_("Cancelled", true);
            restore(fake, cat, state);
            return false;
        }
        // Every phase runs with the dog's voice response off, its attention on the cat, and no
        // combat target on either actor, so ordinary AI cannot start a fight of its own.
        fake.voiceResponsive(false);
        fake.attention(cat.m_19879_());
        fake.m_6710_(null);
        cat.m_6710_(null);
        if (phase == APPROACH)
            approach(level, owner, fake, cat, data, state, tick);
        else if (phase == WARNING)
            warn(level, owner, fake, cat, state, tick);
        else if (phase == EXIT)
            exit(level, fake, cat, state, tick);
        else if (phase == FIGHT)
            fight(level, fake, cat, state, tick);
        else if (phase == RECOIL)
            recoil(level, fake, cat, state);
        else
            return retreat(level, owner, fake, cat, data, state);
        // Any phase may set Cancelled; the snare releases the cat before the actors are restored.
        if (state.m_128471_("Cancelled")) {
            snare.release(level, cat, state);
            restore(fake, cat, state);
            return false;
        }
        // The threat glow begins 20 ticks before the warning dialogue ends and lasts through fight
        // and recoil.
        boolean threat = phase == FIGHT || phase == RECOIL
                || phase == WARNING && tick >= dialogue.returnEnd() - 20;
        float warmth = phase == FIGHT || phase == RECOIL ? 0.65F : threat ? 1F : 0F;
        // Every fifth tick, only for a kind 1 cat, viewers within 24 blocks who can see it get a
        // light cue: strength 6 with warmth 0.65 in fight or recoil, 6 with warmth 1 late in the
        // warning, otherwise 1 with warmth 0.
        if (cat.kind() == performer.MUTANT_CAT && tick % 5 == 0)
            for (ServerPlayer viewer : level.m_6907_())
                if (viewer.m_6084_() && !viewer.m_5833_() && viewer.m_20280_(cat) < 24 * 24
                        && snare.visible(level, viewer, cat, state))
                    cuesheet.catLight(viewer, threat ? 6 : 1, 30, warmth);
        return true;
    }

    /**
     * Both actors and the owner must be alive in this level, not riding or ridden, and each actor
     * within 64 blocks of the owner; a sleeping owner also fails.
     */
    private static boolean valid(ServerLevel level, ServerPlayer owner, companion fake, performer cat) {
        return owner != null && owner.m_6084_() && !owner.m_5803_() && owner.m_9236_() == level
                && fake != null && fake.m_6084_() && fake.isImpostor() && fake.m_9236_() == level
                && cat != null && cat.m_6084_() && cat.m_9236_() == level
                && !fake.m_20159_() && !fake.m_20160_() && !cat.m_20159_() && !cat.m_20160_()
                && owner.m_20280_(fake) <= 64 * 64 && owner.m_20280_(cat) <= 64 * 64;
    }

    /**
     * Matches the stored UUIDs and dimension string against the live actors; a missing UUID fails
     * rather than matching.
     */
    private static boolean samePair(ServerLevel level, CompoundTag state, companion fake, performer cat) {
        return state.m_128403_("Cat") && state.m_128342_("Cat").equals(cat.m_20148_())
                && state.m_128403_("Dog") && state.m_128342_("Dog").equals(fake.m_20148_())
                && state.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString());
    }

    /**
     * tick is the number of ticks spent in APPROACH; water under either actor or 600 ticks without
     * reaching the warning cancels the run.
     */
    private static void approach(ServerLevel level, ServerPlayer owner, companion fake, performer cat,
                                 CompoundTag data, CompoundTag state, int tick) {
        if (tick >= APPROACH_LIMIT || fake.m_20072_() || cat.m_20072_()) {
            state.m_128379_("Cancelled", true);
            return;
        }
        fake.m_21563_().m_24960_(cat, 12F, 8F);
        cat.m_21563_().m_24960_(fake, 12F, 8F);
        // With a "Token" in data, a cat fewer than 2 ticks old is given time before anything else
        // happens.
        if (data.m_128403_("Token") && cat.f_19797_ < 2)
            return;
        // Cage search runs on each of the first 10 ticks and then every tenth tick, and stops once
        // a cage is stored or a miss was recorded.
        if (data.m_128403_("Token") && !state.m_128403_("Cage") && !state.m_128471_("CageMissed")
                && (tick < 10 || tick % 10 == 0))
            snare.find(level, owner, cat, state);
        if (state.m_128403_("Cage")) {
            // snare.approach answers 1 to keep waiting this tick and 2 once the cat is caught; any
            // other value falls through to the ordinary approach.
            int trap = snare.approach(level, owner, fake, cat, data, state, tick);
            if (trap == 1)
                return;
            if (trap == 2) {
                cat.kind(performer.MUTANT_CAT);
                cat.performance("seated", 0);
                level.m_8767_(new DustParticleOptions(new Vector3f(0.5F, 0.01F, 0.01F), 1.7F),
                        cat.m_20185_(), cat.m_20186_() + 1.5, cat.m_20189_(), 90, 0.8, 1.4, 0.8, 0);
                fake.expression(1);
                state.m_128379_("Trapped", true);
                // A caught cat skips the distance check and goes straight into the warning, in its
                // seated pose.
                resumeWarning(state);
                return;
            }
        }
        fake.m_21573_().m_26573_();
        fake.activity(activity.WATCH, 5);
        // The cat starts warning when it is within a squared distance of 16, that is 4 blocks,
        // with sight of the dog and room for both; otherwise it paths toward the dog every 20
        // ticks.
        if (cat.m_20280_(fake) <= 16 && cat.m_142582_(fake)
                && intrusion.inspectionSpace(level, cat.m_20182_()) && monsterSpace(level, fake)) {
            cat.m_21573_().m_26573_();
            cat.kind(performer.MUTANT_CAT);
            cat.performance("warn", 0);
            fake.expression(1);
            resumeWarning(state);
        } else if (tick % 20 == 0) {
            cat.clip(cat.kind() == performer.CAT ? "idle" : "walk");
            cat.m_21573_().m_5624_(fake, 0.9);
        }
    }

    /**
     * The box is one block wide and reaches 3.1 blocks above the dog's feet; it must be collision
     * free and the dog out of water.
     */
    private static boolean monsterSpace(ServerLevel level, companion fake) {
        return !fake.m_20072_() && level.m_45756_(fake, new AABB(fake.m_20185_() - 0.5, fake.m_20186_() + 0.02,
                fake.m_20189_() - 0.5, fake.m_20185_() + 0.5, fake.m_20186_() + 3.1, fake.m_20189_() + 0.5));
    }

    /**
     * Ticks resumes from WarningProgress, which reads as zero when nothing was saved, so a first
     * warning starts at the beginning.
     */
    private static void resumeWarning(CompoundTag state) {
        next(state, WARNING);
        state.m_128405_("Ticks", state.m_128451_("WarningProgress"));
    }

    private static void warn(ServerLevel level, ServerPlayer owner, companion fake, performer cat,
                             CompoundTag state, int tick) {
        // A caught cat skips the sight, range and space checks; a free cat that loses sight, moves
        // past 8 blocks or loses room cancels the run.
        boolean trapped = snare.held(level, cat, state);
        if (!trapped && (!cat.m_142582_(fake) || cat.m_20280_(fake) > 64
                || !intrusion.inspectionSpace(level, cat.m_20182_()) || !monsterSpace(level, fake))) {
            state.m_128379_("Cancelled", true);
            return;
        }
        cat.m_21573_().m_26573_();
        // The dog holds still unless the cat is caught and more than 6 blocks away, in which case
        // it paths toward the cat every 20 ticks.
        if (!trapped || cat.m_20280_(fake) <= 36) {
            fake.m_21573_().m_26573_();
        } else if (tick % 20 == 0) {
            fake.m_21573_().m_5624_(cat, 0.9);
        }
        gibbet cage = snare.cage(level, state);
        if (trapped)
            cage.holdStill(cat);
        // Records only the first tick at which the cage reports water, so later ticks measure time
        // since that moment.
        if (trapped && cage.watered() && !state.m_128441_("WaterAt"))
            state.m_128405_("WaterAt", tick);
        // The seated warning is clamped one tick short of the dialogue end and receives -1 when no
        // water was seen.
        if (trapped)
            cat.seatedWarning(Math.min(tick, dialogue.returnEnd() - 1),
                    state.m_128441_("WaterAt") ? state.m_128451_("WaterAt") : -1);
        else {
            cat.performance("warn", tick);
            // A free cat plays the block reaction for 20 ticks after the water tick.
            if (state.m_128441_("WaterAt") && tick - state.m_128451_("WaterAt") < 20)
                cat.performance("block", tick - state.m_128451_("WaterAt"));
        }
        fake.activity(activity.WATCH, 5);
        fake.m_21563_().m_24960_(cat, 15F, 10F);
        Vec3 address = owner.m_20182_().m_82546_(cat.m_20182_());
        // Turns the cat toward the owner by at most 6 degrees per tick rather than snapping, and
        // keeps body and head yaw in line with it.
        float yaw = (float) Math.toDegrees(Math.atan2(-address.f_82479_, address.f_82481_));
        cat.m_146922_(Mth.m_14148_(cat.m_146908_(), yaw, 6F));
        cat.f_20883_ = cat.f_20885_ = cat.m_146908_();
        cat.m_21563_().m_24960_(owner, 15F, 10F);
        // When the spoken set is first built, lines scheduled before the current tick are marked
        // as spoken, so a resumed warning never replays earlier lines.
        CompoundTag spoken = state.m_128469_("WarningSpoken");
        if (!state.m_128441_("WarningSpoken"))
            for (dialogue.Line line : dialogue.RETURN)
                if (line.tick() < tick)
                    spoken.m_128379_(line.sound(), true);
        state.m_128365_("WarningSpoken", spoken);
        // Progress only moves forward and stores the next tick, which is where a resumed warning
        // continues.
        state.m_128405_("WarningProgress", Math.max(state.m_128451_("WarningProgress"), tick + 1));
        // A line fires only on its exact tick and only once, reaching visible listeners within 24
        // blocks.
        for (dialogue.Line line : dialogue.RETURN) {
            if (line.tick() == tick && !spoken.m_128471_(line.sound())) {
                spoken.m_128379_(line.sound(), true);
                cat.startSpeech(line.sound());
                for (ServerPlayer listener : level.m_6907_())
                    if (listener.m_6084_() && !listener.m_5833_() && listener.m_20280_(cat) < 24 * 24
                            && snare.visible(level, listener, cat, state))
                        cuesheet.voice(listener, line.sound());
            }
        }
        // The warning lasts 20 ticks past the dialogue end; a cat held in a cage then leaves it
        // first, any other cat goes straight to the fight.
        if (tick >= dialogue.returnEnd() + 20) {
            snare.release(level, cat, state);
            state.m_128405_("Strikes", 0);
            if (cage != null && trapped)
                startExit(fake, cat, state, cage);
            else
                beginFight(fake, cat, state);
        }
    }

    /**
     * Clears the strike data and any earlier exit plan, and stores the cage position as the centre
     * for exit planning and outsideFrame.
     */
    private static void startExit(companion fake, performer cat, CompoundTag state, gibbet cage) {
        strike.clear(fake, state);
        state.m_128473_("StrikePerformance");
        state.m_128473_("StrikeTick");
        state.m_128473_("ExitTarget");
        state.m_128473_("ExitDogTarget");
        state.m_128473_("ExitSmall");
        state.m_128473_("ExitRetryAt");
        state.m_128356_("ExitCenter", cage.m_20183_().m_121878_());
        fake.monster(false);
        fake.activity(activity.WATCH, 5);
        seizure.still(fake);
        seizure.still(cat);
        cat.performance("seated", 0);
        next(state, EXIT);
    }

    /**
     * Compares X and Z separately against the block centre, so the frame is a square reaching 4.8
     * blocks out on each axis.
     */
    private static boolean outsideFrame(performer cat, BlockPos center) {
        return Math.abs(cat.m_20185_() - (center.m_123341_() + 0.5)) > 4.8
                || Math.abs(cat.m_20189_() - (center.m_123343_() + 0.5)) > 4.8;
    }

    /**
     * Leads both actors out of the cage area before the fight may start. Until the cage reports
     * phase 0 and an age of at least 5 both stay still; then a destination pair is planned, walked
     * to, and replanned when it goes bad.
     */
    private static void exit(ServerLevel level, companion fake, performer cat, CompoundTag state, int tick) {
        gibbet cage = snare.cage(level, state);
        fake.monster(false);
        BlockPos center = BlockPos.m_122022_(state.m_128454_("ExitCenter"));
        if (cage != null && (cage.closed() || cage.phase() == 1))
            cage.open();
        if (cage != null && (cage.phase() != 0 || cage.age() < 5)) {
            fake.activity(activity.WATCH, 5);
            seizure.still(fake);
            seizure.still(cat);
            cat.performance("seated", 0);
            return;
        }
        if (state.m_128471_("ExitSmall"))
            cat.kind(performer.CAT);
        // A cat target without a dog target is dropped at once; a full pair is rechecked every 20
        // ticks and dropped when either spot has lost its space.
        if (state.m_128441_("ExitTarget")
                && (!state.m_128441_("ExitDogTarget") || tick % 20 == 0
                && (!exitSpace(level, BlockPos.m_122022_(state.m_128454_("ExitTarget")))
                || !exitDogSpace(level, fake, BlockPos.m_122022_(state.m_128454_("ExitDogTarget")))))) {
            state.m_128473_("ExitTarget");
            state.m_128473_("ExitDogTarget");
            state.m_128473_("ExitRetryAt");
        }
        // ExitRetryAt reads as zero while absent, so the first plan is tried immediately and later
        // ones wait 40 ticks.
        if (!state.m_128441_("ExitTarget") && tick >= state.m_128451_("ExitRetryAt")) {
            seizure.still(cat);
            seizure.still(fake);
            // The cat's current form is tried first only while it fits its own box; otherwise, or
            // if no plan is found, the run switches to the small form for good.
            boolean found = !state.m_128471_("ExitSmall")
                    && level.m_45756_(cat, cat.m_20191_())
                    && planExit(level, fake, cat, state, center);
            if (!found) {
                state.m_128379_("ExitSmall", true);
                cat.kind(performer.CAT);
                found = planExit(level, fake, cat, state, center);
            }
            state.m_128405_("ExitRetryAt", tick + 40);
        }
        if (!state.m_128441_("ExitTarget")) {
            fake.activity(activity.WATCH, 5);
            seizure.still(fake);
            seizure.still(cat);
            cat.performance(state.m_128471_("ExitSmall") ? "idle" : "seated", 0);
            return;
        }
        BlockPos destination = BlockPos.m_122022_(state.m_128454_("ExitTarget"));
        BlockPos dogDestination = BlockPos.m_122022_(state.m_128454_("ExitDogTarget"));
        // Arrival means within 0.3 blocks for the cat and 0.4 for the dog, since these compare
        // squared distances against 0.09 and 0.16.
        boolean catArrived = cat.m_20182_().m_82557_(Vec3.m_82539_(destination)) < 0.09;
        boolean dogArrived = fake.m_20182_().m_82557_(Vec3.m_82539_(dogDestination)) < 0.16;
        if (catArrived) {
            seizure.still(cat);
            cat.clip(state.m_128471_("ExitSmall") ? "idle" : "walk");
        } else {
            cat.clip("walk");
            walkExit(level, cat, destination, tick);
        }
        if (dogArrived) {
            fake.activity(activity.WATCH, 5);
            seizure.still(fake);
        } else {
            fake.activity(activity.FOLLOW, 0);
            walkExit(level, fake, dogDestination, tick);
        }
        // The fight starts only when both have arrived, the cat is outside the cage frame with
        // room around it, the dog has room, and the cat can see it; ExitClear stops fight from
        // sending them back here.
        if (catArrived && dogArrived && outsideFrame(cat, center) && exitSpace(level, cat.m_20182_())
                && monsterSpace(level, fake) && cat.m_142582_(fake)) {
            cat.kind(performer.MUTANT_CAT);
            state.m_128379_("ExitClear", true);
            beginFight(fake, cat, state);
        } else if (tick % 40 == 0 && (!catArrived
                && cat.m_21573_().m_26571_()
                && cat.m_20182_().m_82557_(Vec3.m_82539_(destination)) >= 1.2 * 1.2
                || !dogArrived && fake.m_21573_().m_26571_()
                && fake.m_20182_().m_82557_(Vec3.m_82539_(dogDestination)) >= 1.2 * 1.2)) {
            state.m_128473_("ExitTarget");
            state.m_128473_("ExitDogTarget");
            state.m_128473_("ExitRetryAt");
        }
    }

    // Steps straight to the target when it is close, level and on safe ground; otherwise pathfinds.
    private static void walkExit(ServerLevel level, Mob actor, BlockPos destination, int tick) {
        Vec3 target = Vec3.m_82539_(destination);
        Vec3 delta = target.m_82546_(actor.m_20182_());
        boolean direct = actor.m_20096_() && Math.abs(delta.f_82480_) < 0.15
                && delta.m_165925_() < 1.2 * 1.2
                && level.m_45756_(actor, actor.m_20191_().m_82386_(0, 0.02, 0)
                .m_82363_(delta.f_82479_, 0, delta.f_82481_));
        if (direct) {
            // Samples every quarter block: at 1.0 blocks, ceil(4.0) gives 4 steps and checks 5
            // points from the start to the target.
            int samples = Math.max(1, (int) Math.ceil(delta.m_165924_() * 4));
            for (int sample = 0; sample <= samples; sample++) {
                BlockPos feet = BlockPos.m_274446_(actor.m_20182_().m_82520_(
                        delta.f_82479_ * sample / samples, 0,
                        delta.f_82481_ * sample / samples));
                // Each sampled foot block must be loaded, inside the world border, free of fluid
                // and standing on a floor with a sturdy top face, or the actor falls back to
                // pathfinding.
                if (!level.m_46805_(feet) || !level.m_6857_().m_61937_(feet)
                        || !level.m_6425_(feet).m_76178_()
                        || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                    direct = false;
                    break;
                }
            }
        }
        if (direct) {
            actor.m_21573_().m_26573_();
            actor.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, 0.9);
        } else if (tick % 10 == 0 || actor.m_21573_().m_26571_()) {
            actor.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.9);
        }
    }

    private static boolean exitSpace(ServerLevel level, BlockPos at) {
        return exitSpace(level, Vec3.m_82539_(at));
    }

    /**
     * On top of the block checks, a clear box 4.2 blocks wide and 4.68 tall must surround the
     * spot, leaving room for the larger cat.
     */
    private static boolean exitSpace(ServerLevel level, Vec3 feet) {
        BlockPos at = BlockPos.m_274446_(feet);
        return level.m_46805_(at) && level.m_6857_().m_61937_(at)
                && level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
                && level.m_6425_(at).m_76178_()
                && level.m_45772_(new AABB(feet.f_82479_ - 2.1, feet.f_82480_ + 0.02,
                feet.f_82481_ - 2.1, feet.f_82479_ + 2.1, feet.f_82480_ + 4.7, feet.f_82481_ + 2.1));
    }

    /**
     * Uses the same dog-sized box as monsterSpace, tested at the given spot instead of the dog's
     * position.
     */
    private static boolean exitDogSpace(ServerLevel level, companion fake, BlockPos at) {
        Vec3 feet = Vec3.m_82539_(at);
        return level.m_46805_(at) && level.m_6857_().m_61937_(at)
                && level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
                && level.m_6425_(at).m_76178_()
                && level.m_45756_(fake, new AABB(feet.f_82479_ - 0.5, feet.f_82480_ + 0.02,
                feet.f_82481_ - 0.5, feet.f_82479_ + 0.5, feet.f_82480_ + 3.1, feet.f_82481_ + 0.5));
    }

    // Picks reachable spots on square rings around the cage, nearest first, with the dog two blocks beside the cat.
    private static boolean planExit(ServerLevel level, companion fake, performer cat, CompoundTag state,
                                    BlockPos center) {
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // Rings at Chebyshev radius 6, 8, 10 and 12 hold 8 * radius cells each, 288 in total, and
        // each cell is tried at the same height, one above and one below.
        for (int radius : new int[] {6, 8, 10, 12})
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++)
                    if (Math.max(Math.abs(x), Math.abs(z)) == radius)
                        for (int dy : new int[] {0, 1, -1}) {
                            BlockPos at = center.m_7918_(x, dy, z);
                            if (exitSpace(level, at))
                                candidates.add(at);
                        }
        // Ranks by the cat's squared distance plus a quarter of the dog's, so the cat's walk
        // dominates, and only the 48 best spots get path checks.
        candidates.sort(Comparator.comparingDouble(at -> cat.m_20238_(Vec3.m_82539_(at)) + fake.m_20238_(Vec3.m_82539_(at)) * 0.25));
        for (BlockPos at : candidates.stream().limit(48).toList()) {
            Path catPath = cat.m_21573_().m_7864_(at, 0);
            // A path that cannot reach the spot is skipped.
            if (catPath == null || !catPath.m_77403_())
                continue;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos beside = at.m_5484_(direction, 2);
                // The dog's spot must be at least 5 blocks from the centre on the larger axis:
                // from the ring 6 cell at (6, 0), the spot at (4, 0) is rejected and (8, 0)
                // accepted.
                if (Math.max(Math.abs(beside.m_123341_() - center.m_123341_()),
                        Math.abs(beside.m_123343_() - center.m_123343_())) < 5
                        || !exitDogSpace(level, fake, beside))
                    continue;
                Path dogPath = fake.m_21573_().m_7864_(beside, 0);
                if (dogPath == null || !dogPath.m_77403_())
                    continue;
                // Targets are stored only together with a reachable path for each actor, and those
                // paths start at once.
                state.m_128356_("ExitTarget", at.m_121878_());
                state.m_128356_("ExitDogTarget", beside.m_121878_());
                cat.m_21573_().m_26536_(catPath, 0.9);
                fake.m_21573_().m_26536_(dogPath, 0.9);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the dog into its monster form and starts the strike performance before the first fight
     * tick.
     */
    private static void beginFight(companion fake, performer cat, CompoundTag state) {
        fake.monster(true);
        fake.activity(activity.FOLLOW, 0);
        cat.clip("idle");
        next(state, FIGHT);
        strike.begin(fake, cat, state);
    }

    private static void fight(ServerLevel level, companion fake, performer cat, CompoundTag state, int tick) {
        gibbet cage = snare.cage(level, state);
        // A fight that starts with the cat still inside a cage frame is redirected to the exit,
        // unless an exit already finished.
        if (cage != null && !state.m_128471_("ExitClear") && !outsideFrame(cat, cage.m_20183_())) {
            startExit(fake, cat, state, cage);
            return;
        }
        strike.begin(fake, cat, state);
        fake.m_21563_().m_24960_(cat, 25F, 15F);
        cat.m_21563_().m_24960_(fake, 25F, 15F);
        // The third strike, with Strikes at 2, needs a closer reach of 2.1 blocks and a vertical
        // gap of at most 0.35 instead of 2.7 and 1.3.
        double reach = state.m_128451_("Strikes") == 2 ? 2.1 : 2.7;
        boolean contact = fake.m_142582_(cat)
                && fake.m_20182_().m_82546_(cat.m_20182_()).m_165925_() <= reach * reach
                && Math.abs(fake.m_20186_() - cat.m_20186_()) <= (state.m_128451_("Strikes") == 2 ? 0.35 : 1.3);
        int strikeTick = state.m_128451_("StrikeTick");
        // Three strikes, or more than 360 fight ticks, ends the fight; retreat later treats fewer
        // than three strikes as a cancellation.
        if (tick > FIGHT_LIMIT || state.m_128451_("Strikes") >= 3) {
            fake.m_21573_().m_26573_();
            fake.monster(false);
            fake.activity(activity.WATCH, 30);
            cat.clip("idle");
            strike.retire(fake, cat, state);
            next(state, RETREAT);
            return;
        }
        // Out of reach the dog follows, repathing every 10 ticks, while the cat holds a block pose
        // capped at frame 25 and the performance samples frame 200.
        if (!contact) {
            fake.activity(activity.FOLLOW, 0);
            cat.performance("block", Math.min(strikeTick, 25));
            if (tick % 10 == 0)
                fake.m_21573_().m_5624_(cat, 1.15);
            strike.sample(fake, cat, state, 200);
            return;
        } else {
            fake.m_21573_().m_26573_();
            cat.m_21573_().m_26573_();
            // Both actors turn at most 25 degrees per tick to face each other, the cat along the
            // reversed heading.
            Vec3 facing = cat.m_20182_().m_82546_(fake.m_20182_());
            float heading = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
            fake.m_146922_(Mth.m_14148_(fake.m_146908_(), heading, 25F));
            fake.f_20883_ = fake.f_20885_ = fake.m_146908_();
            cat.m_146922_(Mth.m_14148_(cat.m_146908_(), heading + 180F, 25F));
            cat.f_20883_ = cat.f_20885_ = cat.m_146908_();
            state.m_128405_("StrikeTick", strikeTick + 1);
            if (strikeTick < 26) {
                fake.activity(activity.ATTACK, 2);
                cat.performance("block", strikeTick);
            } else {
                fake.activity(activity.WATCH, 2);
                cat.clip("idle");
            }
            // The sample frame is Strikes * 32 + StrikeTick, so the second strike's impact is at 1
            // * 32 + 12 = 44.
            strike.sample(fake, cat, state, state.m_128451_("Strikes") * 32 + strikeTick);
            // Impact lands on StrikeTick 12; the third strike places it higher and in front of the
            // dog, earlier ones halfway between the actors.
            if (strikeTick == 12) {
                Vec3 impact = state.m_128451_("Strikes") == 2
                        ? fake.m_20182_().m_82549_(facing.m_82541_().m_82490_(1.05)).m_82520_(0, 2.9, 0)
                        : fake.m_20182_().m_82549_(cat.m_20182_()).m_82490_(0.5).m_82520_(0, 1.6, 0);
                level.m_8767_(ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 8, 0.2, 0.25, 0.2, 0.01);
                level.m_5594_(null, cat.m_20183_(), SoundEvents.f_12316_,
                        SoundSource.HOSTILE, 0.85F, 0.75F);
                // The third impact jumps to RECOIL at frame 76, which is 2 * 32 + 12, continuing
                // that same frame count.
                if (state.m_128451_("Strikes") == 2) {
                    state.m_128405_("Strikes", 3);
                    recoil.begin(fake, cat, state);
                    strike.sample(fake, cat, state, 76);
                    next(state, RECOIL);
                    return;
                }
            }
            // An earlier strike occupies 32 ticks, 0 to 31, before the next begins.
            if (strikeTick >= 31) {
                state.m_128405_("StrikeTick", 0);
                state.m_128405_("Strikes", state.m_128451_("Strikes") + 1);
            }
        }
    }

    /**
     * While recoil.tick keeps running, the frame continues from 76 plus the recoil age; an
     * interrupted recoil cancels the run, otherwise it hands over to RETREAT.
     */
    private static void recoil(ServerLevel level, companion fake, performer cat, CompoundTag state) {
        if (recoil.tick(level, fake, cat, state)) {
            strike.sample(fake, cat, state, 76 + state.m_128469_("Recoil").m_128451_("Age"));
            return;
        }
        if (state.m_128469_("Recoil").m_128471_("Interrupted")) {
            state.m_128379_("Cancelled", true);
            return;
        }
        fake.monster(false);
        fake.activity(activity.WATCH, 30);
        cat.clip("idle");
        strike.retire(fake, cat, state);
        state.m_128473_("Recoil");
        next(state, RETREAT);
    }

    /**
     * Returns true while retreat is still in progress and false once it has ended, completed or
     * cancelled.
     */
    private static boolean retreat(ServerLevel level, ServerPlayer owner, companion fake, performer cat,
                                   CompoundTag data, CompoundTag state) {
        // After three strikes, 100 retreat ticks finish the run whatever retreat.tick reports:
        // sound, particles, blood and stains appear at the cat's position and the cat is removed.
        if (state.m_128451_("Strikes") >= 3 && state.m_128451_("Ticks") >= 100) {
            fake.monster(false);
            fake.activity(activity.WATCH, 30);
            if (state.m_128441_("StrikePerformance"))
                strike.sample(fake, cat, state, -1);
            state.m_128379_("Completed", true);
            restore(fake, cat, state);
            Vec3 body = cat.m_20182_();
            level.m_6263_(null, body.f_82479_, body.f_82480_, body.f_82481_,
                    SoundEvents.f_11787_, SoundSource.HOSTILE, 1.2F, 0.8F);
            level.m_8767_(ParticleTypes.f_123759_, body.f_82479_, body.f_82480_ + 0.6,
                    body.f_82481_, 24, 0.5, 0.5, 0.5, 0.04);
            betrayal.blood(level, body.m_82520_(0, 0.8, 0), 90);
            bloodstains.aroundBody(level, body, cat.m_20148_().getLeastSignificantBits());
            cat.m_146870_();
            return false;
        }
        fake.monster(false);
        fake.activity(activity.FOLLOW, 0);
        if (state.m_128451_("Ticks") % 20 == 0 && fake.m_20280_(owner) > 16)
            fake.m_21573_().m_5624_(owner, 0.9);
        if (!retreat.tick(level, owner, cat, state)) {
            if (state.m_128441_("StrikePerformance"))
                strike.sample(fake, cat, state, -1);
            return true;
        }
        // A recorded water retreat that farewell reports as not observed skips the farewell walk.
        boolean submerged = state.m_128469_("CatWaterRetreat").m_128461_("Outcome").equals("water_retreat")
                && !farewell.observed(level, cat);
        CompoundTag departure = state.m_128469_("Departure");
        state.m_128365_("Departure", departure);
        if (!submerged && !farewell.retreat(level, cat, owner, departure)) {
            if (state.m_128441_("StrikePerformance"))
                strike.sample(fake, cat, state, -1);
            return true;
        }
        if (state.m_128441_("StrikePerformance"))
            strike.sample(fake, cat, state, -1);
        // The run counts as completed only with three strikes; a fight that timed out ends
        // cancelled.
        state.m_128379_("Completed", state.m_128451_("Strikes") >= 3);
        if (!state.m_128471_("Completed"))
            state.m_128379_("Cancelled", true);
        restore(fake, cat, state);
        return false;
    }

    /**
     * Every phase change restarts Ticks at zero, so each phase's own limits count from its start.
     */
    private static void next(CompoundTag state, int phase) {
        state.m_128405_("Phase", phase);
        state.m_128405_("Ticks", 0);
    }

    /**
     * Does nothing for an unstarted run or one already restored. Retreat progress is paused unless
     * a strike performance is held by a different cat.
     */
    public static void cancel(ServerLevel level, companion fake, performer cat, CompoundTag data) {
        CompoundTag state = data.m_128469_(KEY);
        if (!state.m_128403_("Cat") || state.m_128471_("Restored"))
            return;
        snare.release(level, cat, state);
        if (!state.m_128441_("StrikePerformance") || strike.ownsCat(cat, state))
            retreat.pause(level, state);
        state.m_128379_("Cancelled", true);
        restore(fake, cat, state);
    }

    /**
     * Runs once per run, guarded by Restored. Each actor is reset only if it is the recorded one
     * and no strike or recoil record belongs to another actor.
     */
    private static void restore(companion fake, performer cat, CompoundTag state) {
        if (state.m_128471_("Restored"))
            return;
        if (fake != null && fake.isImpostor() && state.m_128403_("Dog")
                && state.m_128342_("Dog").equals(fake.m_20148_())
                && (!state.m_128441_("StrikePerformance") || strike.ownsDog(fake, state))
                && (!state.m_128441_("Recoil") || recoil.ownsDog(fake, state))) {
            fake.m_21573_().m_26573_();
            fake.m_6710_(null);
            fake.monster(false);
            fake.activity(activity.FOLLOW, 0);
            // Brings back the expression saved when the run started or last resumed, and clears
            // the dog's attention only when it still points at the recorded cat.
            fake.expression(state.m_128451_("Face"));
            if (fake.attention() != null && state.m_128403_("Cat")
                    && fake.attention().m_20148_().equals(state.m_128342_("Cat")))
                fake.attention(-1);
        }
        if (cat != null && state.m_128403_("Cat") && state.m_128342_("Cat").equals(cat.m_20148_())
                && (!state.m_128441_("StrikePerformance") || strike.ownsCat(cat, state))
                && (!state.m_128441_("Recoil") || recoil.ownsCat(cat, state))) {
            cat.m_21573_().m_26573_();
            cat.m_6710_(null);
            // A cat stopped during the exit stays seated instead of returning to idle.
            if (state.m_128451_("Phase") == EXIT) {
                seizure.still(cat);
                cat.performance("seated", 0);
            } else
                cat.clip("idle");
        }
        // Strike data is always cleared, even when neither actor passed the checks above.
        strike.clear(fake, state);
        state.m_128379_("Restored", true);
    }
}
