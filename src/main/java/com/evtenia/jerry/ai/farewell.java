/*
 * Decides, one call per tick, how a departing mob behaves and when it may be removed. tick keeps
 * Age and Unseen counters in a CompoundTag that the caller owns. It asks exit for a path at
 * intervals and switches the actor between idle and walking animation. It returns true once the
 * age and visibility limits are met. retreat wraps tick for cats and adds a withdraw stage kept
 * under Withdrawal. observed is the visibility test that tick uses.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Walks departing actors away from players and reports when they may be removed.
final class farewell {
    /**
     * retreat compares this with Age, so a kind 1 cat departs for 200 counted ticks before it
     * starts to withdraw.
     */
    static final int CAT_DEPARTURE_TICKS = 200;
    /**
     * retreat returns true when the Withdrawal value read before incrementing reaches 24, which is
     * on the 25th sampled tick.
     */
    static final int CAT_WITHDRAW_TICKS = 24;

    private farewell() {
    }

    /**
     * True if any player passes every test. The player must be m_6084_, not m_5833_ and not
     * m_5803_, with m_20280_ below 4096 and m_142582_ true. Because && binds tighter than ||, the
     * last group reads (m_20280_ below 16 and not a performer of kind 3 or more) or the view test:
     * the normalized vector from m_146892_ to the box centre, dotted with m_20154_, must exceed
     * 0.15.
     */
    static boolean observed(ServerLevel level, Entity actor) {
        return level.m_6907_().stream().anyMatch(player -> player.m_6084_()
                && !player.m_5833_()
                && !player.m_5803_()
                && player.m_20280_(actor) < 4096.0
                && player.m_142582_(actor)
                && (player.m_20280_(actor) < 16.0
                && (!(actor instanceof performer performer) || performer.kind() < 3)
                || player.m_20154_().m_82526_(actor.m_20191_().m_82399_()
                .m_82546_(player.m_146892_()).m_82541_()) > 0.15));
    }

    static boolean tick(ServerLevel level, Mob actor, ServerPlayer owner, CompoundTag state) {
        // Boat and minecart vehicles are handled with m_8127_ before the checks below, so only
        // other vehicles freeze departure.
        if (actor.m_20202_() instanceof Boat || actor.m_20202_() instanceof AbstractMinecart) {
            actor.m_8127_();
        }
        // Returns false without touching the counters while the actor is m_20159_ or m_20160_, or
        // while a companion is releasing in inspection, so none of that time counts toward
        // removal.
        if (actor.m_20159_() || actor.m_20160_()
                || actor instanceof companion dog && inspection.releasing(dog)) {
            return false;
        }
        // A missing key reads as 0, so the first call stores Age 1. Unseen restarts at 0 on any
        // tick the actor is observed, so it counts only consecutive unseen ticks.
        int age = state.m_128451_("Age") + 1;
        int unseen = observed(level, actor) ? 0 : state.m_128451_("Unseen") + 1;
        state.m_128405_("Age", age);
        state.m_128405_("Unseen", unseen);
        // Parsed as age 1, or (every 20th tick and m_26571_). So the first tick always tries a
        // path, and later ticks only retry when the current path has finished.
        if (age == 1 || age % 20 == 0 && actor.m_21573_().m_26571_()) {
            Path path = exit(level, actor, owner);
            if (path != null) {
                actor.m_21573_().m_26536_(path, 1.0);
            }
        }
        if (actor instanceof companion dog) {
            dog.voiceResponsive(false);
            dog.activity(actor.m_21573_().m_26571_() ? activity.IDLE : activity.FOLLOW, 0);
        } else if (actor instanceof performer performer && performer.kind() < 3) {
            performer.clip(actor.m_21573_().m_26571_() ? "idle" : "walk");
        }
        // Removal needs Age at least 80 plus either 60 consecutive unseen ticks, or Age at least
        // 200 with every active player's m_20280_ above 576. allMatch on an empty stream is true,
        // so with no qualifying players Age 200 alone is enough.
        return age >= 80 && (unseen >= 60 || age >= 200 && level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_() && !player.m_5803_())
                .allMatch(player -> player.m_20280_(actor) > 576.0));
    }

    // Cats that have lingered long enough stop in place and play a short
    // withdraw animation, sampled once per game tick, before they may be removed.
    static boolean retreat(ServerLevel level, performer cat, ServerPlayer owner, CompoundTag state) {
        // Until Withdrawal exists, retreat defers to tick. After it exists, tick is never called
        // again, so Age and Unseen stop changing.
        if (!state.m_128441_("Withdrawal")) {
            if (tick(level, cat, owner, state)) {
                return true;
            }
            // Only kind 1 cats with Age at least 200 that are neither m_20159_ nor m_20160_ start
            // withdrawing; others keep returning false here.
            if (state.m_128451_("Age") < CAT_DEPARTURE_TICKS || cat.kind() != performer.MUTANT_CAT
                    || cat.m_20159_() || cat.m_20160_()) {
                return false;
            }
            state.m_128405_("Withdrawal", 0);
        }

        long now = level.m_46467_();
        // Allows at most one frame per m_46467_ value, so repeated calls within one game tick do
        // not speed up the animation.
        if (state.m_128441_("WithdrawalSample") && state.m_128454_("WithdrawalSample") == now) {
            return false;
        }
        state.m_128356_("WithdrawalSample", now);
        int age = state.m_128451_("Withdrawal");
        // Holds the cat in place: navigation is stopped, the move target is its own position at
        // speed 0, horizontal velocity is zeroed while y is kept, and m_21570_ and m_21564_ are
        // set to 0.
        cat.m_21573_().m_26573_();
        cat.m_21566_().m_6849_(cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), 0.0);
        cat.m_20256_(cat.m_20184_().m_82542_(0.0, 1.0, 0.0));
        cat.m_21570_(0.0F);
        cat.m_21564_(0.0F);
        cat.performance("withdraw", Math.min(age, CAT_WITHDRAW_TICKS));
        state.m_128405_("Withdrawal", age + 1);
        // age is the value before the increment, so stored values 0 to 24 give 25 frames and only
        // the last returns true.
        return age >= CAT_WITHDRAW_TICKS;
    }

    private static Path exit(ServerLevel level, Mob actor, ServerPlayer owner) {
        // Performers of kind 3 or more never receive an exit path.
        if (actor instanceof performer performer && performer.kind() >= 3) {
            return null;
        }
        // nearest starts as owner, so owner must not be null. A player replaces it only with a
        // strictly smaller m_20280_, so the owner wins ties.
        ServerPlayer nearest = owner;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_()
                    && player.m_20280_(actor) < nearest.m_20280_(actor)) {
                nearest = player;
            }
        }
        Vec3 away = actor.m_20182_().m_82546_(nearest.m_20182_());
        // The angle in the x–z plane of the vector pointing from the nearest player to the actor.
        double heading = Math.atan2(away.f_82481_, away.f_82479_);
        // Candidates are tried in order: radius 7 before 4, straight away first then ±45° and
        // ±90°, and height offsets 0, ±1, ±2. The first that passes is used. For example, heading
        // 0, radius 7, turn 1 gives x offset round(7·cos45°)=5 and z offset 5.
        for (int radius : new int[]{7, 4}) {
            for (int turn : new int[]{0, 1, -1, 2, -2}) {
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    double angle = heading + turn * Math.PI / 4.0;
                    BlockPos pos = actor.m_20183_().m_7918_(
                            (int) Math.round(Math.cos(angle) * radius),
                            dy,
                            (int) Math.round(Math.sin(angle) * radius));
                    // Skips a candidate when m_46805_ fails, when m_61937_ on m_6857_ rejects it,
                    // or when the block below has no sturdy upward face.
                    if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                            || !level.m_8055_(pos.m_7495_()).m_60783_(
                            level, pos.m_7495_(), Direction.UP)) {
                        continue;
                    }
                    Vec3 feet = Vec3.m_82539_(pos);
                    // Moves the actor's current box to the candidate feet position. The candidate
                    // is rejected if m_45756_ fails or m_46855_ holds for that box.
                    AABB box = actor.m_20191_().m_82383_(feet.m_82546_(actor.m_20182_()));
                    if (!level.m_45756_(actor, box) || level.m_46855_(box)) {
                        continue;
                    }
                    Path path = actor.m_21573_().m_7864_(pos, 0);
                    // A path is returned only if m_77403_ holds; otherwise the search goes on, and
                    // null means no candidate worked.
                    if (path != null && path.m_77403_()) {
                        return path;
                    }
                }
            }
        }
        return null;
    }
}
