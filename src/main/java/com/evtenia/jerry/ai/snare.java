/*
 * Lets the owner's baited hanging cage catch the cat during a confrontation. find looks for a
 * cage that is ready for the owner and that the small cat can walk to, and records it in the
 * confrontation state as "Cage", or records "CageMissed" when there is none. approach lures the
 * cat onto the bait while the impostor watches from outside the bars, closes the cage on it with
 * the encounter token through gibbet.close, and reports when it is caught. held, cage, visible and
 * release answer for the recorded cage in the later phases.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.gibbet;
import com.evtenia.jerry.entity.performer;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** The hanging-cage trap of the cat confrontation. */
final class snare {
    /** Answers of approach. */
    private static final int CONTINUE = 0;
    private static final int WAITING = 1;
    private static final int CAUGHT = 2;
    /**
     * Approach ticks after which a cat that has not reached the bait gives up on it, leaving time
     * for the ordinary approach before confrontation's own 600-tick limit.
     */
    private static final int LURE_LIMIT = 400;
    /** How far around the cat a ready cage is looked for: 24 blocks sideways, 8 up and down. */
    private static final double SEARCH = 24.0;

    private snare() {}

    /**
     * Only the small cat (kind 0) can be caught, since the cage closes on nothing else. The
     * nearest ready cage that the cat has a complete path to is recorded; with none, the miss is
     * recorded so the search stops.
     */
    static void find(ServerLevel level, ServerPlayer owner, performer cat, CompoundTag state) {
        if (owner == null || cat.kind() != performer.CAT) {
            state.m_128379_("CageMissed", true);
            return;
        }
        gibbet found = level.m_6443_(gibbet.class, cat.m_20191_().m_82377_(SEARCH, 8.0, SEARCH),
                        cage -> cage.ready(owner.m_20148_()))
                .stream()
                .sorted(Comparator.comparingDouble(cage -> cage.m_20280_(cat)))
                .filter(cage -> reachable(cat, cage))
                .findFirst().orElse(null);
        if (found == null) {
            state.m_128379_("CageMissed", true);
            return;
        }
        state.m_128362_("Cage", found.m_20148_());
        state.m_128473_("CageMissed");
    }

    private static boolean reachable(performer cat, gibbet cage) {
        Path path = cat.m_21573_().m_7864_(cage.m_20183_(), 0);
        return path != null && path.m_77403_();
    }

    /**
     * Returns WAITING while the cat walks to the bait or the cage is falling on it, CAUGHT once the
     * cage is closed on it, and CONTINUE (after recording a miss) when the cage can no longer be
     * used, so confrontation carries on with the ordinary approach.
     */
    static int approach(ServerLevel level, ServerPlayer owner, companion fake, performer cat,
                        CompoundTag data, CompoundTag state, int tick) {
        gibbet cage = cage(level, state);
        if (cage != null && cage.holding(cat)) {
            cage.holdStill(cat);
            watch(fake, cat, owner, cage, tick);
            return cage.closed() ? CAUGHT : WAITING;
        }
        if (cage == null || !cage.ready(owner.m_20148_()) || cat.kind() != performer.CAT || tick > LURE_LIMIT
                || !data.m_128403_("Token")) {
            miss(state);
            return CONTINUE;
        }
        watch(fake, cat, owner, cage, tick);
        Vec3 bait = cage.m_20182_();
        Vec3 offset = bait.m_82546_(cat.m_20182_());
        double flat = offset.m_165925_();
        boolean even = Math.abs(offset.f_82480_) < 0.2 && cat.m_20096_();
        if (even && flat < 0.25 * 0.25) {
            // On the bait: the cage drops at once when nothing else stands in its bars; otherwise
            // the cat keeps still there until they clear.
            cat.m_21573_().m_26573_();
            cat.m_20334_(0, cat.m_20184_().f_82480_, 0);
            cage.close(cat, data.m_128342_("Token"));
            return WAITING;
        }
        if (even && flat < 0.6 * 0.6) {
            // The last short step onto the bait is taken directly, because path following stops
            // short of an exact point.
            cat.m_21573_().m_26573_();
            cat.m_6034_(bait.f_82479_, cat.m_20186_(), bait.f_82481_);
            return WAITING;
        }
        // Paths to the bait every 20 ticks, or whenever the previous path has finished; a path
        // that can no longer reach the cage gives the cage up.
        if (tick % 20 == 0 || cat.m_21573_().m_26571_()) {
            if (!reachable(cat, cage)) {
                miss(state);
                return CONTINUE;
            }
            cat.clip("idle");
            cat.m_21573_().m_26519_(bait.f_82479_, bait.f_82480_, bait.f_82481_, 0.8);
        }
        return WAITING;
    }

    /**
     * The impostor holds still and watches, except that it walks back toward the owner while it
     * stands inside the cage's bars, where it would keep the cage from closing.
     */
    private static void watch(companion fake, performer cat, ServerPlayer owner, gibbet cage, int tick) {
        fake.activity(activity.WATCH, 5);
        fake.m_21563_().m_24960_(cat, 12F, 8F);
        if (footprint.space(cage.m_20183_()).m_82400_(0.5).m_82381_(fake.m_20191_())) {
            if (tick % 20 == 0 || fake.m_21573_().m_26571_()) fake.m_21573_().m_5624_(owner, 0.9);
        } else {
            fake.m_21573_().m_26573_();
        }
    }

    private static void miss(CompoundTag state) {
        state.m_128473_("Cage");
        state.m_128379_("CageMissed", true);
    }

    /** True while the recorded cage is falling or closed on this cat. */
    static boolean held(ServerLevel level, performer cat, CompoundTag state) {
        gibbet cage = cage(level, state);
        return cage != null && cage.holding(cat);
    }

    /**
     * Lifts the recorded cage if it holds this cat, or, when the cat is gone, if it is down at
     * all. The record stays, so the exit can still find the cage and wait for it to open.
     */
    static void release(ServerLevel level, performer cat, CompoundTag state) {
        gibbet cage = cage(level, state);
        if (cage == null) return;
        if (cat == null ? cage.closed() || cage.phase() == gibbet.FALLING : cage.holding(cat)) cage.open();
    }

    /** Sight of the cat also counts through the bars of the recorded cage. */
    static boolean visible(ServerLevel level, ServerPlayer viewer, performer cat, CompoundTag state) {
        return cage(level, state) != null ? footprint.visible(viewer, cat) : viewer.m_142582_(cat);
    }

    /** The live cage recorded under "Cage" in this level, or null. */
    static gibbet cage(ServerLevel level, CompoundTag state) {
        return state.m_128403_("Cage") && level.m_8791_(state.m_128342_("Cage")) instanceof gibbet cage
                && cage.m_6084_() ? cage : null;
    }
}
