/*
 * Runs a timed cage visit. Once one player has kept the contained performer in view for
 * DWELL_TICKS consecutive game ticks, the performer spends DURATION ticks looking at that player.
 * The shared root compound holds the visit under KEY, and the Action part is mirrored into the
 * performer's own data under ACTOR_KEY; matches compares their Token and Actor to tie both copies
 * to one visit. tick starts or advances visits, while cancel and release undo both copies and the
 * cage's visitor id. recover repairs a performer whose copy went stale, and loaded drops runtime
 * state after loading.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.cage;
import com.evtenia.jerry.entity.performer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class visitation {
    public static final String KEY = "CageVisit";
    public static final String ACTOR_KEY = "JerryCageVisit";
    /**
     * Length of a visit; the visit is cancelled on the tick when Age would reach this value.
     */
    public static final int DURATION = 220;
    /**
     * Number of consecutive one-tick samples of the same watcher needed before a visit starts.
     */
    public static final int DWELL_TICKS = 40;
    /**
     * Delay before the first visit, applied when no NextAllowed is stored yet.
     */
    public static final int QUIET_TICKS = 200;
    /**
     * Gap from the start of one visit to the earliest start of the next.
     */
    public static final int COOLDOWN_TICKS = 6000;
    /**
     * Watcher distance bounds; visible compares them squared.
     */
    public static final double MAX_DISTANCE = 10.0D;
    public static final double MIN_DISTANCE = 0.75D;
    /**
     * Horizontal half-width of the space above the trap that must be clear.
     */
    public static final double CLEARANCE_RADIUS = 2.25D;

    private visitation() {
    }

    /**
     * Removes any running Action and the dwell tracking, so a visit never carries over a reload;
     * NextAllowed is kept, so cooldowns survive.
     */
    public static void loaded(CompoundTag root) {
        CompoundTag state = root.m_128469_(KEY);
        state.m_128473_("Action");
        clearCandidate(state);
    }

    /**
     * Returns true while a visit runs or has just started. A running visit advances at most once
     * per game tick: a second call in the same tick returns true unchanged, and a gap of more than
     * 3 ticks since the last sample cancels it.
     */
    public static boolean tick(ServerLevel level, performer pickles,
                               ServerPlayer watcher, CompoundTag root) {
        if (!available(level, pickles, root)) {
            cancel(pickles, root);
            return false;
        }
        CompoundTag state = root.m_128469_(KEY);
        // Writing the state back makes later changes persist even when KEY was absent from root.
        root.m_128365_(KEY, state);
        long now = level.m_46467_();
        CompoundTag action = state.m_128469_("Action");
        if (!action.m_128456_()) {
            ServerPlayer observer = observer(level, action);
            if (!matches(action, pickles.getPersistentData().m_128469_(ACTOR_KEY))
                || !receipt(level, pickles, root, action) || !visible(pickles, observer)
                || pickles.cageVisitAge() < 0 || now < action.m_128454_("Sample")
                || now - action.m_128454_("Sample") > 3L) {
                cancel(pickles, root);
                return false;
            }
            if (action.m_128454_("Sample") == now) {
                return true;
            }
            // Age rises once per game tick; a sound plays at ages 120 and 160, and the visit ends
            // on reaching DURATION.
            int age = action.m_128451_("Age") + 1;
            if (age >= DURATION) {
                cancel(pickles, root);
                return false;
            }
            action.m_128405_("Age", age);
            action.m_128356_("Sample", now);
            // The mirrored copy is refreshed every tick so recover can check its Sample against
            // the current time.
            pickles.getPersistentData().m_128365_(ACTOR_KEY, action.m_6426_());
            pickles.cageVisitAge(age);
            pickles.m_21563_().m_24960_(observer, 4.0f, 4.0f);
            cage(level, root).visitorId(pickles.m_19879_());
            if (age == 120 || age == 160) {
                level.m_6263_(null, pickles.m_20185_(), pickles.m_20186_() + 1.5, pickles.m_20189_(),
                    SoundEvents.f_11936_, SoundSource.BLOCKS, 0.6f, 0.85f);
            }
            return true;
        }
        // The first sight of this state schedules the first visit QUIET_TICKS ahead; state first
        // seen at time 1000 allows visits from 1200.
        if (!state.m_128441_("NextAllowed")) {
            state.m_128356_("NextAllowed", now + QUIET_TICKS);
        }
        // During the cooldown, before the PicklesDialogue Next time, or without a visible watcher,
        // the dwell count is reset.
        if (now < state.m_128454_("NextAllowed")
            || now < root.m_128469_("PicklesDialogue").m_128454_("Next")
            || !visible(pickles, watcher)) {
            clearCandidate(state);
            return false;
        }
        // A repeated call in the same tick for the same watcher must not count twice.
        if (state.m_128403_("Candidate")
            && state.m_128342_("Candidate").equals(watcher.m_20148_())
            && state.m_128454_("Sample") == now) {
            return false;
        }
        // Dwell grows only if the same watcher was sampled exactly one tick earlier; otherwise it
        // restarts at 1. A watcher seen every tick from 500 reaches dwell 40 at 539, and that call
        // starts the visit.
        boolean continuous = state.m_128403_("Candidate")
            && state.m_128342_("Candidate").equals(watcher.m_20148_())
            && state.m_128454_("Sample") == now - 1L;
        int dwell = continuous ? state.m_128451_("Dwell") + 1 : 1;
        state.m_128362_("Candidate", watcher.m_20148_());
        state.m_128405_("Dwell", dwell);
        state.m_128356_("Sample", now);
        if (dwell < DWELL_TICKS) {
            return false;
        }
        // No visit starts while the performer still shows a visit age or carries its own copy from
        // an unreleased visit.
        if (pickles.cageVisitAge() >= 0
            || pickles.getPersistentData().m_128441_(ACTOR_KEY)) {
            return false;
        }
        // The action takes a fresh Token, plus the rescue token, cage, ward and dimension from
        // root; receipt later compares these with the current root to detect a changed rescue.
        action.m_128362_("Token", UUID.randomUUID());
        action.m_128362_("Rescue", root.m_128342_("Token"));
        action.m_128362_("Actor", pickles.m_20148_());
        action.m_128362_("Observer", watcher.m_20148_());
        action.m_128362_("Cage", root.m_128342_("Cage"));
        action.m_128356_("Ward", root.m_128454_("Ward"));
        action.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        action.m_128405_("Age", 0);
        action.m_128356_("Sample", now);
        state.m_128365_("Action", action);
        // The cooldown counts from the start, so a visit started at 10000 allows the next one from
        // 16000.
        state.m_128356_("NextAllowed", now + COOLDOWN_TICKS);
        clearCandidate(state);
        pickles.getPersistentData().m_128365_(ACTOR_KEY, action.m_6426_());
        pickles.cageVisitAge(0);
        pickles.m_21563_().m_24960_(watcher, 4.0f, 4.0f);
        cage(level, root).visitorId(pickles.m_19879_());
        return true;
    }

    /**
     * Releases the performer only if its copy belongs to this action, then always removes the
     * action and dwell data from root; with a null performer only root is cleared.
     */
    public static void cancel(performer pickles, CompoundTag root) {
        CompoundTag state = root.m_128469_(KEY);
        CompoundTag action = state.m_128469_("Action");
        if (pickles != null && matches(action, pickles.getPersistentData().m_128469_(ACTOR_KEY))) {
            release(pickles, action);
        }
        state.m_128473_("Action");
        clearCandidate(state);
    }

    /**
     * Without its own copy, the performer only has a leftover visit age reset. The copy is kept if
     * root holds the same action, the receipt and availability hold, the age is set, the last
     * sample is 0 to 3 ticks old and the observer is visible. Otherwise the whole visit is
     * cancelled, or only the performer side is released when root holds another action, and the
     * liberation data is marked dirty.
     */
    public static void recover(performer pickles, CompoundTag root) {
        if (!(pickles.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag own = pickles.getPersistentData().m_128469_(ACTOR_KEY);
        if (own.m_128456_()) {
            if (pickles.cageVisitAge() >= 0) {
                pickles.cageVisitAge(-1);
            }
            return;
        }
        CompoundTag action = root.m_128469_(KEY).m_128469_("Action");
        long elapsed = level.m_46467_() - own.m_128454_("Sample");
        if (matches(action, own) && receipt(level, pickles, root, action)
            && pickles.cageVisitAge() >= 0 && elapsed >= 0L && elapsed <= 3L
            && available(level, pickles, root)
            && visible(pickles, observer(level, action))) {
            return;
        }
        if (matches(action, own)) {
            cancel(pickles, root);
        } else {
            release(pickles, own);
        }
        liberation.get(level.m_7654_()).m_77762_();
    }

    /**
     * The performer must be alive in this level as kind 2 playing the contained clip and be free
     * of the listed states. Root must name it as Pickles in a settled contained phase with Token
     * and Ward, and liberation must count it as a rescue actor.
     */
    private static boolean available(ServerLevel level, performer pickles, CompoundTag root) {
        if (pickles == null || pickles.m_9236_() != level
            || !pickles.m_6084_() || pickles.m_213877_() || pickles.kind() != performer.PICKLES
            || !pickles.clip().equals("contained") || pickles.m_20159_()
            || pickles.m_20160_() || pickles.m_21523_() || pickles.f_20916_ > 0
            || !root.m_128461_("Phase").equals("contained") || !root.m_128471_("Settled")
            || !root.m_128403_("Token") || !root.m_128403_("Pickles") || !root.m_128441_("Ward")
            || !root.m_128342_("Pickles").equals(pickles.m_20148_())
            || !liberation.get(level.m_7654_()).isRescueActor(pickles)) {
            return false;
        }
        // The trap must match Ward and be loaded and intact, and both performer and cage must sit
        // within 0.5 blocks (0.25 squared) of its center.
        baiting.Site trap = baiting.load(root.m_128469_("Trap"));
        if (trap == null || trap.center().m_121878_() != root.m_128454_("Ward")
            || !baiting.loaded(level, trap) || !baiting.intact(level, trap)
            || pickles.m_20238_(Vec3.m_82539_(trap.center())) > 0.25D) {
            return false;
        }
        cage cageEntity = cage(level, root);
        if (cageEntity == null || !cageEntity.m_6084_()
            || !liberation.get(level.m_7654_()).isRescueActor(cageEntity)
            || !root.m_128342_("Token").equals(cageEntity.rescueId())
            || cageEntity.m_20238_(Vec3.m_82539_(trap.center())) > 0.25D) {
            return false;
        }
        Vec3 center = Vec3.m_82539_(trap.center());
        // The room spans 2.25 blocks around the center horizontally and from 0.65 to 3.75 above
        // it. Every block in it must be loaded, inside the world border and without fluid, and the
        // performer must meet no collision shapes there.
        AABB room = new AABB(center.f_82479_ - CLEARANCE_RADIUS, center.f_82480_ + 0.65D,
            center.f_82481_ - CLEARANCE_RADIUS, center.f_82479_ + CLEARANCE_RADIUS,
            center.f_82480_ + 3.75D, center.f_82481_ + CLEARANCE_RADIUS);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(room.f_82288_, room.f_82289_, room.f_82290_),
            BlockPos.m_274561_(room.f_82291_, room.f_82292_, room.f_82293_))) {
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_6425_(pos).m_76178_()) {
                return false;
            }
        }
        return !level.m_186434_(pickles, room).iterator().hasNext();
    }

    private static boolean receipt(ServerLevel level, performer pickles,
                                   CompoundTag root, CompoundTag action) {
        // All ids must be present, with Rescue equal to root's Token and Actor this performer;
        // Cage and Ward must equal root's, and the dimension must be this level's.
        return action.m_128403_("Token") && action.m_128403_("Rescue")
            && action.m_128403_("Actor") && action.m_128403_("Cage")
            && action.m_128403_("Observer") && root.m_128403_("Token")
            && action.m_128342_("Rescue").equals(root.m_128342_("Token"))
            && action.m_128342_("Actor").equals(pickles.m_20148_())
            && root.m_128403_("Cage") && action.m_128342_("Cage").equals(root.m_128342_("Cage"))
            && root.m_128441_("Ward") && action.m_128454_("Ward") == root.m_128454_("Ward")
            && action.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString());
    }

    private static boolean visible(performer pickles, ServerPlayer watcher) {
        // The watcher must be alive in the same level and outside the two excluded states, be 0.75
        // to 10 blocks away, and have line of sight in both directions.
        if (watcher == null || watcher.m_9236_() != pickles.m_9236_()
            || !watcher.m_6084_() || watcher.m_5833_() || watcher.m_5803_()) {
            return false;
        }
        double distance = pickles.m_20280_(watcher);
        return distance >= MIN_DISTANCE * MIN_DISTANCE && distance <= MAX_DISTANCE * MAX_DISTANCE
            && pickles.m_142582_(watcher) && watcher.m_142582_(pickles);
    }

    private static ServerPlayer observer(ServerLevel level, CompoundTag action) {
        // Looks the observer up among online players by the stored id, giving null when no id is
        // stored.
        return action.m_128403_("Observer")
            ? level.m_7654_().m_6846_().m_11259_(action.m_128342_("Observer")) : null;
    }

    private static cage cage(ServerLevel level, CompoundTag root) {
        return root.m_128403_("Cage") && level.m_8791_(root.m_128342_("Cage")) instanceof cage cageEntity
            ? cageEntity : null;
    }

    private static boolean matches(CompoundTag left, CompoundTag right) {
        // Two actions match only if both carry Token and Actor and both pairs are equal, so two
        // empty compounds never match.
        return left.m_128403_("Token") && right.m_128403_("Token")
            && left.m_128342_("Token").equals(right.m_128342_("Token"))
            && left.m_128403_("Actor") && right.m_128403_("Actor")
            && left.m_128342_("Actor").equals(right.m_128342_("Actor"));
    }

    private static void release(performer pickles, CompoundTag action) {
        CompoundTag current = pickles.getPersistentData().m_128469_(ACTOR_KEY);
        // Only a copy that matches this action is cleared.
        if (!matches(action, current)) {
            return;
        }
        pickles.cageVisitAge(-1);
        pickles.getPersistentData().m_128473_(ACTOR_KEY);
        if (pickles.m_9236_() instanceof ServerLevel level && action.m_128403_("Cage")) {
            // The cage is searched in every level, and its visitor id is reset only while its
            // rescue id still matches and the id still points at this performer.
            for (ServerLevel candidate : level.m_7654_().m_129785_()) {
                if (candidate.m_8791_(action.m_128342_("Cage")) instanceof cage cageEntity
                    && action.m_128403_("Rescue")
                    && action.m_128342_("Rescue").equals(cageEntity.rescueId())
                    && cageEntity.visitorId() == pickles.m_19879_()) {
                    cageEntity.visitorId(-1);
                }
            }
        }
    }

    private static void clearCandidate(CompoundTag state) {
        state.m_128473_("Candidate");
        state.m_128473_("Dwell");
        state.m_128473_("Sample");
    }
}
