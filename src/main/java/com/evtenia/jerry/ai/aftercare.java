/*
 * Holds a companion in a short watch scene after an inspection: while the encounter stays pending,
 * tick keeps it still and facing the owner in pose 20 with expression 6, for at most 120
 * applications. The scene's state is kept in two places, in the encounter under AfterInspection
 * and as a copy on the companion under JerryAfterInspection. Both copies must agree on Token, Dog
 * and Revision for the scene to count as owned. Before the scene starts, the companion's face,
 * activity and attention are saved, so release can restore them if nothing else changed them in
 * the meantime.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class aftercare {
    /**
     * Scene pose written by tick; controls and release use it to recognise that this scene holds
     * the companion.
     */
    public static final int POSE = 20;
    static final String KEY = "AfterInspection";
    static final String CONTROL = "JerryAfterInspection";

    private aftercare() {
    }

    static boolean active(CompoundTag encounter) {
        return encounter.m_128469_(KEY).m_128471_("Active");
    }

    /**
     * True only for an inspected sequence visit that is waiting for the cat, with no Visitor, no
     * Departure, the scene not yet Completed, and a cat plan that is not Accepted and has Quiet
     * below 120. If any of these changes, the next tick ends the scene.
     */
    static boolean pending(CompoundTag encounter) {
        CompoundTag cat = encounter.m_128469_("CatPlan");
        return encounter.m_128471_("SequenceVisit") && encounter.m_128471_("Inspected")
                && "cat".equals(encounter.m_128461_("WaitingFor")) && !encounter.m_128403_("Visitor")
                && !encounter.m_128441_("Departure") && !encounter.m_128469_(KEY).m_128471_("Completed")
                && !cat.m_128471_("Accepted") && cat.m_128451_("Quiet") < 120;
    }

    /**
     * The scene is in force only while the encounter scene is active, the receipts are owned, and
     * the companion still has the recorded actionRevision, pose 20, WATCH and expression 6.
     * Anything else changing one of these takes control away.
     */
    static boolean controls(companion fake, CompoundTag encounter) {
        CompoundTag own = fake.getPersistentData().m_128469_(CONTROL);
        return active(encounter) && owned(fake, own, encounter) && fake.actionRevision == own.m_128454_("Revision")
                && fake.scenePose() == POSE && fake.activity() == activity.WATCH
                && fake.expression() == 6;
    }

    /**
     * Returns true while the scene holds the companion for this call, and false when it has not
     * started or has just ended.
     */
    static boolean tick(ServerLevel level, ServerPlayer owner, companion fake, CompoundTag encounter) {
        if (!pending(encounter)) {
            cancel(fake, encounter);
            return false;
        }
        CompoundTag doubles = encounter.m_128469_("Doubles");
        // A dog companion that is in the middle of a ROLL action, or a Doubles entry holding
        // CopyWait or CopyTicks, takes priority and ends the scene.
        boolean rolling = encounter.m_128403_("Dog")
                && level.m_8791_(encounter.m_128342_("Dog")) instanceof companion dog
                && dog.activity() == activity.ROLL && dog.actionTicks > 0;
        if (rolling || doubles.m_128441_("CopyWait") || doubles.m_128441_("CopyTicks")) {
            cancel(fake, encounter);
            return false;
        }
        CompoundTag scene = encounter.m_128469_(KEY);
        if (active(encounter)) {
            if (!controls(fake, encounter) || !fake.m_20096_() || fake.m_21223_() < scene.m_128457_("Health")) {
                cancel(fake, encounter);
                return false;
            }
        } else {
            // Starting needs the owner within 4 blocks (a squared distance of 16), and the
            // companion at pose 0, with at most 2 action ticks left, m_20096_ true, navigation
            // done and in FOLLOW, IDLE or WATCH. A failed check only waits and does not cancel.
            if (owner.m_20280_(fake) > 16.0 || fake.scenePose() != 0 || fake.actionTicks > 2
                    || !fake.m_20096_() || !fake.m_21573_().m_26571_()
                    || (fake.activity() != activity.FOLLOW && fake.activity() != activity.IDLE && fake.activity() != activity.WATCH)) {
                return false;
            }
            CompoundTag receipt = fake.getPersistentData().m_128469_("JerryHaunting");
            // The companion's JerryHaunting receipt must carry the same Token as the encounter,
            // which ties the scene to this encounter's companion.
            if (!encounter.m_128403_("Token") || !receipt.m_128403_("Token") || !receipt.m_128342_("Token").equals(encounter.m_128342_("Token"))) {
                return false;
            }
            // This snapshot is taken before anything changes. Face, Activity and Attention are
            // what release restores, Health is the floor below which the scene ends, and the
            // m_6426_ copy kept on the companion is the receipt that sameReceipt compares.
            scene.m_128362_("Token", encounter.m_128342_("Token"));
            scene.m_128362_("Dog", fake.m_20148_());
            scene.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            scene.m_128356_("Revision", fake.actionRevision);
            scene.m_128405_("Face", fake.expression());
            scene.m_128405_("Activity", fake.activity().ordinal());
            scene.m_128405_("Attention", attentionId(fake));
            scene.m_128405_("AppliedAttention", owner.m_19879_());
            scene.m_128350_("Health", fake.m_21223_());
            scene.m_128405_("Tick", 0);
            scene.m_128379_("Active", true);
            encounter.m_128365_(KEY, scene);
            fake.getPersistentData().m_128365_(CONTROL, scene.m_6426_());
        }
        int tick = scene.m_128451_("Tick");
        // Tick counts how many times the pose was applied, so after frames 0 through 119 the next
        // call cancels the scene.
        if (tick >= 120) {
            cancel(fake, encounter);
            return false;
        }
        // Apply the pose at most once per game tick.
        if (scene.m_128441_("Sample") && scene.m_128454_("Sample") == level.m_46467_()) {
            return true;
        }
        // Storing the game time before applying the pose makes a second call in the same game time
        // return true early, without advancing Tick.
        scene.m_128356_("Sample", level.m_46467_());
        // Navigation is stopped and voice responses are turned off on every application, so the
        // companion stays put while it faces the owner.
        fake.m_21573_().m_26573_();
        fake.voiceResponsive(false);
        fake.attention(owner.m_19879_());
        fake.m_21563_().m_24960_(owner, 12.0F, 8.0F);
        fake.activity(activity.WATCH, 0);
        fake.scenePerformance(POSE, tick);
        fake.expression(6);
        scene.m_128405_("AppliedAttention", owner.m_19879_());
        // Both copies record the attention id set here, because release reads the companion's copy
        // to tell whether attention was changed afterwards.
        fake.getPersistentData().m_128469_(CONTROL).m_128405_("AppliedAttention", owner.m_19879_());
        scene.m_128405_("Tick", tick + 1);
        return true;
    }

    /**
     * Marks the scene Completed even when it never started, so pending stays false for this
     * encounter from then on.
     */
    static void skip(companion fake, CompoundTag encounter) {
        cancel(fake, encounter);
        CompoundTag scene = encounter.m_128469_(KEY);
        scene.m_128379_("Completed", true);
        encounter.m_128365_(KEY, scene);
    }

    /**
     * Does nothing unless the scene is active, in which case m_128469_ returned the stored
     * compound and the edits land in place. The companion is restored only when its own receipt
     * matches, and a null companion still ends the scene.
     */
    static void cancel(companion fake, CompoundTag encounter) {
        CompoundTag scene = encounter.m_128469_(KEY);
        if (!scene.m_128471_("Active")) {
            return;
        }
        if (fake != null) {
            CompoundTag own = fake.getPersistentData().m_128469_(CONTROL);
            if (sameReceipt(own, scene)) {
                release(fake, own);
            }
        }
        scene.m_128379_("Active", false);
        scene.m_128379_("Completed", true);
    }

    /**
     * Cleans up a companion that still carries JerryAfterInspection after the scene lost control
     * or stopped being pending. The second check is needed because cancel may already have
     * released the receipt.
     */
    static void recover(companion fake, CompoundTag encounter) {
        if (!fake.getPersistentData().m_128441_(CONTROL)) {
            return;
        }
        CompoundTag own = fake.getPersistentData().m_128469_(CONTROL);
        if (controls(fake, encounter) && pending(encounter)) {
            return;
        }
        if (sameReceipt(own, encounter.m_128469_(KEY))) {
            cancel(fake, encounter);
        }
        if (fake.getPersistentData().m_128441_(CONTROL)) {
            release(fake, own);
        }
    }

    /**
     * After recovery, a scene that still holds control is shown at its last applied frame, Tick
     * minus one with a floor of 0. For example, Tick 5 shows frame 4.
     */
    static void pauseForMissing(companion fake, CompoundTag encounter) {
        if (fake == null) {
            return;
        }
        recover(fake, encounter);
        if (controls(fake, encounter)) {
            fake.scenePerformance(POSE, Math.max(0, encounter.m_128469_(KEY).m_128451_("Tick") - 1));
        }
    }

    /**
     * Token, Dog and Revision must all be present and equal. Dimension is compared separately in
     * owned and release.
     */
    private static boolean sameReceipt(CompoundTag own, CompoundTag scene) {
        return own.m_128403_("Token") && scene.m_128403_("Token") && own.m_128342_("Token").equals(scene.m_128342_("Token"))
                && own.m_128403_("Dog") && scene.m_128403_("Dog") && own.m_128342_("Dog").equals(scene.m_128342_("Dog"))
                && own.m_128454_("Revision") == scene.m_128454_("Revision");
    }

    /**
     * Besides matching receipts, the companion's UUID must be both the receipt's Dog and the
     * encounter's Actor, and its current dimension must equal the one recorded at start.
     */
    private static boolean owned(companion fake, CompoundTag own, CompoundTag encounter) {
        CompoundTag receipt = fake.getPersistentData().m_128469_("JerryHaunting");
        return sameReceipt(own, encounter.m_128469_(KEY)) && own.m_128342_("Dog").equals(fake.m_20148_())
                && encounter.m_128403_("Token") && own.m_128342_("Token").equals(encounter.m_128342_("Token"))
                && receipt.m_128403_("Token") && receipt.m_128342_("Token").equals(own.m_128342_("Token"))
                && encounter.m_128403_("Actor") && encounter.m_128342_("Actor").equals(fake.m_20148_())
                && fake.m_9236_().m_46472_().m_135782_().toString().equals(own.m_128461_("Dimension"));
    }

    /**
     * For the right companion this always clears pose 20 and removes the receipt. Face, activity
     * and attention are put back only if revision, dimension and token are unchanged, and each one
     * only while it still shows what the scene set, so changes made by others are kept.
     */
    private static void release(companion fake, CompoundTag own) {
        if (!own.m_128403_("Dog") || !own.m_128342_("Dog").equals(fake.m_20148_())) {
            return;
        }
        boolean pose = fake.scenePose() == POSE;
        CompoundTag receipt = fake.getPersistentData().m_128469_("JerryHaunting");
        boolean unchanged = pose
                && fake.actionRevision == own.m_128454_("Revision")
                && fake.m_9236_().m_46472_().m_135782_().toString().equals(own.m_128461_("Dimension"))
                && own.m_128403_("Token") && receipt.m_128403_("Token")
                && receipt.m_128342_("Token").equals(own.m_128342_("Token"));
        if (pose) {
            fake.scenePose(0);
        }
        if (unchanged) {
            if (fake.expression() == 6) {
                fake.expression(own.m_128451_("Face"));
            }
            if (fake.activity() == activity.WATCH && fake.actionTicks <= 2) {
                int index = own.m_128451_("Activity");
                // A stored Activity index out of range falls back to FOLLOW.
                fake.activity(index >= 0 && index < activity.values().length ? activity.values()[index] : activity.FOLLOW, 0);
            }
            if (attentionId(fake) == own.m_128451_("AppliedAttention")) {
                fake.attention(own.m_128451_("Attention"));
            }
        }
        fake.getPersistentData().m_128473_(CONTROL);
    }

    private static int attentionId(companion fake) {
        return fake.attention() == null ? -1 : fake.attention().m_19879_();
    }
}
