/*
 * Holds the companion in a timed rescue-planning pose. Each sampled tick it stands upright with
 * expression 1, turns toward the player and counts up to DURATION. State lives in the operation's
 * RescuePlan tag. A copy is mirrored into the companion's persistent data under CONTROL, so
 * release can restore the earlier face and activity even after the operation changes. Callers run
 * tick repeatedly, call pause to stop early, and call recover to drop a stale marker.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Rescue planning: the dog stands and faces the player for a fixed number of ticks. */
final class strategy {
    static final String KEY = "RescuePlan";
    private static final String CONTROL = "JerryRescuePlan";
    static final int DURATION = 200;

    private strategy() {
    }

    /**
     * Returns true while the pose is held. A failed precondition, a revision change, lost health
     * or an overridden pose pauses the plan and returns false. Tick survives pauses, so a resumed
     * plan keeps counting instead of restarting.
     */
    static boolean tick(ServerLevel level, ServerPlayer player, companion fake, CompoundTag operation) {
        CompoundTag plan = operation.m_128469_(KEY);
        if (plan.m_128471_("Completed")) return false;
        if (!available(level, player, fake, operation)) {
            pause(fake, operation);
            return false;
        }
        if (plan.m_128471_("Active") && (fake.actionRevision != plan.m_128454_("Revision")
                || fake.m_21223_() < plan.m_128457_("Health") || fake.activity() != activity.UPRIGHT
                || fake.scenePose() != 0 || fake.expression() != 1)) {
            pause(fake, operation);
            return false;
        }
        if (!plan.m_128471_("Active")) {
            // Only start a plan from ordinary follow, watch or idle control.
            if (fake.scenePose() != 0 || fake.actionTicks > 0
                    || (fake.activity() != activity.FOLLOW && fake.activity() != activity.WATCH
                    && fake.activity() != activity.IDLE)) {
                return false;
            }
            // Snapshot compared against on later ticks and restored on release; Token ties the
            // mirrored marker to this operation.
            plan.m_128379_("Active", true);
            plan.m_128362_("Dog", fake.m_20148_());
            plan.m_128362_("Token", operation.m_128342_("Token"));
            plan.m_128356_("Revision", fake.actionRevision);
            plan.m_128350_("Health", fake.m_21223_());
            plan.m_128405_("Face", fake.expression());
            plan.m_128405_("Activity", fake.activity().ordinal());
            operation.m_128365_(KEY, plan);
        }
        // Acts at most once per value of level.m_46467_(): a second call with the same value
        // returns true without turning or counting again.
        if (plan.m_128441_("Sample") && plan.m_128454_("Sample") == level.m_46467_()) return true;
        plan.m_128356_("Sample", level.m_46467_());
        fake.voiceResponsive(false);
        fake.m_21573_().m_26573_();
        fake.activity(activity.UPRIGHT, 0);
        fake.expression(1);
        fake.attention(player.m_19879_());
        fake.m_21563_().m_24960_(player, 12F, 8F);
        double x = player.m_20185_() - fake.m_20185_();
        double z = player.m_20189_() - fake.m_20189_();
        // Example: a player straight along +z (x 0, z 1) gives atan2 90 degrees, minus 90, so yaw
        // 0.
        float yaw = (float) Math.toDegrees(Math.atan2(z, x)) - 90F;
        // Turns at most 5 degrees per sampled tick, so a half-turn takes 36 ticks.
        fake.m_146922_(Mth.m_14148_(fake.m_146908_(), yaw, 5F));
        fake.m_5618_(fake.m_146908_());
        plan.m_128405_("Tick", plan.m_128451_("Tick") + 1);
        fake.getPersistentData().m_128365_(CONTROL, plan.m_6426_());
        // pause runs first to restore the previous pose; Completed then stops every later call at
        // its first check.
        if (plan.m_128451_("Tick") >= DURATION) {
            pause(fake, operation);
            plan.m_128379_("Completed", true);
            return false;
        }
        return true;
    }

    /**
     * Needs matching Token and Fake, a JerryPicklesRescue token equal to the operation's, the
     * planning phase, fatigue readiness, both fake and Writing performer as rescue actors, and a
     * set of state checks on player and fake.
     */
    private static boolean available(ServerLevel level, ServerPlayer player, companion fake, CompoundTag operation) {
        if (!(operation.m_128403_("Token") && operation.m_128403_("Fake")
                && operation.m_128342_("Fake").equals(fake.m_20148_())
                && fake.getPersistentData().m_128469_("JerryPicklesRescue").m_128403_("Token")
                && operation.m_128342_("Token").equals(fake.getPersistentData().m_128469_("JerryPicklesRescue").m_128342_("Token"))
                && operation.m_128461_("Phase").equals("planning") && fatigue.readyToPlan(operation)
                && liberation.get(level.m_7654_()).isRescueActor(fake)
                && operation.m_128403_("Writing")
                && level.m_8791_(operation.m_128342_("Writing")) instanceof performer note
                && liberation.get(level.m_7654_()).isRescueActor(note)
                && !(fake.m_20280_(note) > 144D)
                && player != null && player.m_6084_() && !player.m_5833_() && !player.m_5803_()
                && player.m_9236_() == level && fake.m_9236_() == level
                && player.m_20280_(fake) <= 64D && player.m_142582_(fake) && fake.m_142582_(player)
                && fake.m_6084_() && fake.isImpostor() && !fake.monster()
                && !fake.m_20159_() && !fake.m_20160_() && !fake.m_21523_()
                && fake.m_20096_() && fake.f_20916_ == 0 && fake.m_5448_() == null
                && !fake.m_20072_() && !fake.m_20077_() && !fake.m_6060_())) return false;
        return true;
    }

    /**
     * Keeps the marker only while the operation is still planning with the same Token and Fake and
     * an Active plan at the same revision.
     */
    static void recover(companion fake, CompoundTag operation) {
        if (!fake.getPersistentData().m_128441_(CONTROL)) return;
        CompoundTag marker = fake.getPersistentData().m_128469_(CONTROL);
        CompoundTag plan = operation.m_128469_(KEY);
        if (!(operation.m_128461_("Phase").equals("planning") && operation.m_128403_("Token")
                && marker.m_128403_("Token") && operation.m_128342_("Token").equals(marker.m_128342_("Token"))
                && operation.m_128403_("Fake") && operation.m_128342_("Fake").equals(fake.m_20148_())
                && plan.m_128471_("Active") && plan.m_128454_("Revision") == fake.actionRevision)) {
            release(fake);
        }
    }

    /**
     * Clears Active and Sample but keeps Tick and Completed, so the next tick re-snapshots and
     * counts on; a null fake still resets the plan.
     */
    static void pause(companion fake, CompoundTag operation) {
        if (fake != null) release(fake);
        CompoundTag plan = operation.m_128469_(KEY);
        plan.m_128379_("Active", false);
        plan.m_128473_("Sample");
    }

    /**
     * The marker is removed before anything is restored, so restoring is never retried. Restoring
     * happens only when the marker names this dog, the revision is unchanged and the pose is still
     * upright. The face is restored only if it is still 1, and a stored ordinal out of range falls
     * back to FOLLOW.
     */
    private static void release(companion fake) {
        CompoundTag marker = fake.getPersistentData().m_128469_(CONTROL);
        if (marker.m_128456_()) return;
        fake.getPersistentData().m_128473_(CONTROL);
        if (marker.m_128403_("Dog") && marker.m_128342_("Dog").equals(fake.m_20148_())
                && fake.actionRevision == marker.m_128454_("Revision")
                && fake.scenePose() == 0 && fake.activity() == activity.UPRIGHT) {
            if (fake.expression() == 1) fake.expression(marker.m_128451_("Face"));
            int previous = marker.m_128451_("Activity");
            fake.activity(previous >= 0 && previous < activity.values().length
                    ? activity.values()[previous] : activity.FOLLOW, 0);
            fake.m_21573_().m_26573_();
            fake.attention(-1);
        }
    }
}
