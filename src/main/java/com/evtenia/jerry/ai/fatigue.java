/*
 * Runs a per-tick state machine for an impostor companion during the flight, recovery and planning
 * phases. The impostor walks on a countdown, collapses, can be carried by the player through
 * evacuation or by a real companion through carrying, rests while sheltered and then wakes. The
 * state sits under KEY in the saved rescue tag and remember mirrors it into the impostor's
 * persistent data, where requestedCarrier, recover and release read it. owns gates each tick on
 * phase, UUID and token. tick returns true while the impostor is down, carried or mounted.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

// Recuperation of the impostor during a rescue: it walks for a while, collapses,
// can be carried, rests while sheltered and finally wakes up.
public final class fatigue {
    public static final String KEY = "RescueFatigue";
    /**
     * Scene pose value that marks the collapse; collapsed and release test for it.
     */
    public static final int COLLAPSED = 14;
    /**
     * Walking ticks after the state is first built. After each waking, Remaining is set to AWAKE,
     * so later walks last 320 ticks.
     */
    public static final int FIRST_WALK = 120;
    /**
     * The first rest needs 600 sheltered resting ticks; once Recovered is set, each later rest
     * needs LATER_REST.
     */
    public static final int FIRST_REST = 600;
    public static final int AWAKE = 320;
    public static final int LATER_REST = 400;

    private fatigue() {
    }

    /**
     * phase must not be null because equals is called on it.
     */
    public static boolean phase(String phase) {
        return phase.equals("flight") || phase.equals("recovery")
                || phase.equals("planning");
    }

    public static boolean collapsed(companion fake) {
        return fake != null && fake.isImpostor() && fake.m_6084_()
                && fake.scenePose() == COLLAPSED;
    }

    /**
     * Requires not m_20072_ and not m_20077_. It also requires either m_20096_ or a box lowered by
     * 0.12 that fails m_45756_, meaning something lies just below.
     */
    private static boolean supported(companion fake) {
        return !fake.m_20072_() && !fake.m_20077_()
                && (fake.m_20096_() || !fake.m_9236_().m_45756_(
                fake, fake.m_20191_().m_82386_(0.0, -0.12, 0.0)));
    }

    public static boolean resting(companion fake) {
        return collapsed(fake) && !fake.m_20159_() && !evacuation.carried(fake)
                && supported(fake);
    }

    /**
     * Recovered is set only when a rest finishes, and a missing tag reads false.
     */
    public static boolean readyToPlan(CompoundTag saved) {
        return saved.m_128469_(KEY).m_128471_("Recovered");
    }

    /**
     * The impostor must be alive, in this level and the rescue actor in a fatigue phase. Its UUID
     * must equal saved Fake, and saved Token must equal the Token in its JerryPicklesRescue data.
     */
    private static boolean owns(ServerLevel level, companion fake, CompoundTag saved) {
        liberation rescue = liberation.get(level.m_7654_());
        return fake != null && fake.m_6084_() && fake.m_9236_() == level
                && rescue.isRescueActor(fake) && phase(rescue.phase())
                && saved.m_128403_("Token") && saved.m_128403_("Fake")
                && saved.m_128342_("Fake").equals(fake.m_20148_())
                && saved.m_128342_("Token").equals(fake.getPersistentData()
                .m_128469_("JerryPicklesRescue").m_128342_("Token"));
    }

    private static CompoundTag state(companion fake, CompoundTag saved) {
        CompoundTag state = saved.m_128469_(KEY);
        // The state is rebuilt whenever its Dog or Token no longer match. It snapshots the current
        // pose, activity ordinal, actionTicks, expression and actionRevision so release can
        // restore them, and starts walking with FIRST_WALK ticks.
        if (!state.m_128403_("Dog") || !state.m_128342_("Dog").equals(fake.m_20148_())
                || !state.m_128403_("Token") || !state.m_128342_("Token")
                .equals(saved.m_128342_("Token"))) {
            state = new CompoundTag();
            state.m_128362_("Dog", fake.m_20148_());
            state.m_128362_("Token", saved.m_128342_("Token"));
            state.m_128359_("Mode", "walking");
            state.m_128405_("Remaining", FIRST_WALK);
            state.m_128405_("Pose", fake.scenePose());
            state.m_128405_("Activity", fake.activity().ordinal());
            state.m_128405_("Ticks", fake.actionTicks);
            state.m_128405_("Expression", fake.expression());
            state.m_128356_("Revision", fake.actionRevision);
            saved.m_128365_(KEY, state);
        }
        return state;
    }

    private static void remember(companion fake, CompoundTag state) {
        // Writes the state into the impostor's persistent data, where requestedCarrier, recover
        // and release read it.
        fake.getPersistentData().m_128365_(KEY, state.m_6426_());
    }

    /**
     * The request holds only while Helper matches real and Mode is collapsed. HelperRevision must
     * also still equal real's actionRevision, so any new action by real ends the request.
     */
    public static boolean requestedCarrier(companion fake, companion real) {
        CompoundTag state = fake.getPersistentData().m_128469_(KEY);
        return real != null && state.m_128403_("Helper")
                && state.m_128342_("Helper").equals(real.m_20148_())
                && state.m_128454_("HelperRevision") == real.actionRevision
                && state.m_128461_("Mode").equals("collapsed");
    }

    public static boolean offer(ServerPlayer player, companion real, companion fake,
                                 CompoundTag saved) {
        // Needs a live player who is not m_5833_ and has an empty main hand, within m_20280_ 9 of
        // an owned impostor, with line of sight.
        if (player == null || !player.m_6084_() || player.m_5833_()
                || !player.m_21205_().m_41619_()
                || !owns(player.m_284548_(), fake, saved)
                || player.m_20280_(fake) > 9.0 || !player.m_142582_(fake)) {
            return false;
        }
        // Interacting again while already holding the impostor releases it instead of starting a
        // new carry.
        if (evacuation.holding(player, fake)) {
            return evacuation.release(fake, true);
        }
        if (!collapsed(fake) || fake.m_20159_()) {
            return false;
        }
        CompoundTag state = state(fake, saved);
        // A real companion helps only if it is close to both the impostor and the player, idle or
        // following, and free of any action. It must also not be m_21827_ or m_20159_, have no
        // passengers, see the impostor and be accepted by isRealCompanion.
        boolean helper = real != null && real.m_6084_() && !real.isImpostor()
                && !real.monster() && real.m_9236_() == fake.m_9236_()
                && real.m_20280_(fake) <= 64.0 && real.m_20280_(player) <= 64.0
                && !real.m_21827_() && !real.m_20159_()
                && real.m_20197_().isEmpty() && real.actionTicks <= 0
                && real.m_142582_(fake)
                && (real.activity() == activity.FOLLOW
                || real.activity() == activity.IDLE)
                && liberation.get(player.f_8924_).isRealCompanion(real);
        if (helper) {
            state.m_128362_("Helper", real.m_20148_());
            state.m_128356_("HelperRevision", real.actionRevision);
            // Gives the helper 200 ticks; tick counts this down on each tick the carry does not
            // progress.
            state.m_128405_("HelperWait", 200);
            remember(fake, state);
            carrying.request(player, real, fake);
            return true;
        }
        // Without a helper, any stale Helper is dropped and the player carries the impostor
        // through evacuation.request.
        state.m_128473_("Helper");
        remember(fake, state);
        return evacuation.request(player, fake);
    }

    public static boolean tick(ServerLevel level, ServerPlayer player, companion real,
                                companion fake, CompoundTag saved, boolean sheltered) {
        if (!owns(level, fake, saved)) {
            // Once ownership fails, cancel restores the impostor and wipes the saved state.
            cancel(level, fake, saved);
            return false;
        }
        if (player == null || !player.m_6084_() || player.m_5833_()
                || player.m_9236_() != level || player.m_20280_(fake) > 6400.0) {
            return fake.scenePose() == COLLAPSED || fake.m_20159_()
                    || evacuation.carried(fake);
        }
        CompoundTag state = state(fake, saved);
        fake.voiceResponsive(false);

        if (state.m_128403_("Helper")) {
            // Permission is rechecked every tick, so the helper turning to any other action or
            // activity ends the carry.
            boolean permitted = real != null && requestedCarrier(fake, real)
                    && !real.m_21827_() && real.actionTicks <= 0
                    && (real.activity() == activity.FOLLOW
                    || real.activity() == activity.IDLE);
            if (permitted && carrying.tick(real, fake, player)) {
                // The helper keeps carrying until the pair is sheltered and the helper is
                // supported and not m_20159_. Then the impostor is put down and Helper is dropped.
                if (!sheltered || real.m_20159_() || !supported(real)) {
                    remember(fake, state);
                    return true;
                }
                carrying.release(fake);
                state.m_128473_("Helper");
            } else {
                int wait = state.m_128451_("HelperWait") - 1;
                state.m_128405_("HelperWait", wait);
                // Not being permitted releases at once. Otherwise the release comes after
                // HelperWait runs out; from 200 that is the 200th failed tick.
                if (!permitted || wait <= 0) {
                    carrying.release(fake);
                    state.m_128473_("Helper");
                }
            }
        }

        // While the player still holds the impostor, evacuation.tick advances the carry, and the
        // state machine pauses as long as it stays carried.
        if (evacuation.carrier(fake) instanceof ServerPlayer carrier
                && evacuation.holding(carrier, fake)) {
            evacuation.tick(carrier);
            if (evacuation.carried(fake)) {
                remember(fake, state);
                return true;
            }
        }
        if (evacuation.carried(fake)) {
            remember(fake, state);
            return true;
        }
        if (fake.m_20159_()) {
            remember(fake, state);
            return true;
        }
        // In a sheltered, active stash with pose 18 and no collapse yet, the walk countdown pauses
        // and the impostor counts as not incapacitated.
        if (sheltered && stash.active(saved) && fake.scenePose() == rummaging.POSE
                && !state.m_128461_("Mode").equals("collapsed")) {
            remember(fake, state);
            return false;
        }

        if (!state.m_128461_("Mode").equals("collapsed")) {
            // Remaining stops at 0. The collapse waits there until supported holds, so it never
            // starts in fluid or mid-air. A fresh state collapses on the 120th counted tick.
            int remaining = Math.max(0, state.m_128451_("Remaining") - 1);
            state.m_128405_("Remaining", remaining);
            if (remaining != 0 || !supported(fake)) {
                remember(fake, state);
                return false;
            }
            state.m_128359_("Mode", "collapsed");
            state.m_128405_("Rest", 0);
            fake.m_21573_().m_26573_();
            // Clears horizontal motion and keeps only the vertical component, so a falling
            // impostor still lands.
            fake.m_20256_(new Vec3(
                    0.0, fake.m_20184_().f_82480_, 0.0));
            fake.scenePose(COLLAPSED);
            fake.activity(activity.SLEEP, 0);
            fake.expression(11);
        }

        // Pose, activity and expression are set again every tick so nothing else can override them
        // while collapsed.
        fake.scenePose(COLLAPSED);
        fake.activity(activity.SLEEP, 0);
        fake.expression(11);
        fake.m_21573_().m_26573_();
        // Rest grows only on sheltered, resting ticks; other ticks pause it without resetting it,
        // because it is only reset at the moment of collapse.
        if (sheltered && resting(fake)) {
            int rest = state.m_128451_("Rest") + 1;
            state.m_128405_("Rest", rest);
            int required = state.m_128471_("Recovered")
                    ? LATER_REST : FIRST_REST;
            if (rest >= required) {
                // Fully rested: wake up and turn towards the player.
                state.m_128379_("Recovered", true);
                state.m_128359_("Mode", "awake");
                state.m_128405_("Remaining", AWAKE);
                state.m_128473_("Helper");
                // Waking sets Remaining to AWAKE, so the walk, collapse and rest cycle repeats,
                // now with the shorter LATER_REST.
                fake.scenePose(0);
                fake.activity(activity.WATCH, 0);
                fake.expression(1);
                fake.attention(player.m_19879_());
                fake.m_21563_().m_24960_(player, 10.0F, 8.0F);
                remember(fake, state);
                return false;
            }
        }
        remember(fake, state);
        return true;
    }

    public static void recover(companion fake) {
        // Drops the impostor's mirrored state when it is no longer the rescue actor, the phase no
        // longer applies, or its token differs from the visit token.
        if (!(fake.m_9236_() instanceof ServerLevel level)
                || !fake.getPersistentData().m_128441_(KEY)) {
            return;
        }
        CompoundTag state = fake.getPersistentData().m_128469_(KEY);
        CompoundTag visit = fake.getPersistentData().m_128469_("JerryPicklesRescue");
        liberation rescue = liberation.get(level.m_7654_());
        if (!rescue.isRescueActor(fake) || !phase(rescue.phase())
                || !state.m_128403_("Token") || !visit.m_128403_("Token")
                || !state.m_128342_("Token").equals(visit.m_128342_("Token"))) {
            release(fake);
        }
    }

    public static void cancel(ServerLevel level, companion fake, CompoundTag saved) {
        // The saved state is removed even when fake is null, which ends any pending cycle.
        if (fake != null) {
            release(fake);
        }
        saved.m_128473_(KEY);
    }

    private static void release(companion fake) {
        if (!fake.getPersistentData().m_128441_(KEY)) {
            return;
        }
        // Reads the snapshot before KEY is removed, because the restore below needs it.
        CompoundTag state = fake.getPersistentData().m_128469_(KEY).m_6426_();
        evacuation.release(fake);
        carrying.release(fake);
        fake.getPersistentData().m_128473_(KEY);
        // Restores only if the impostor is still collapsed. Activity, ticks and expression are
        // restored only if actionRevision is unchanged since the snapshot, so a newer action is
        // kept. An out-of-range activity index is skipped.
        if (fake.scenePose() == COLLAPSED) {
            fake.scenePose(state.m_128451_("Pose"));
            if (fake.actionRevision == state.m_128454_("Revision")) {
                int activityIndex = state.m_128451_("Activity");
                if (activityIndex >= 0 && activityIndex < activity.values().length) {
                    fake.activity(activity.values()[activityIndex],
                            state.m_128451_("Ticks"));
                }
                fake.expression(state.m_128451_("Expression"));
            }
        }
    }
}
