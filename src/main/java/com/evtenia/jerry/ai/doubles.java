/*
 * Runs a staged scene between a companion and its impostor double, with all scene state kept in
 * one sub-tag of a shared encounter compound. tick is the per-tick driver. It checks the encounter
 * and cancels the scene when conditions lapse. Otherwise it advances either the main
 * swap-and-plead sequence, a bow phase started by the owner aiming a particular item, or the
 * double's delayed copy of a roll. begin gives each dog a private record that controls checks
 * every tick. release uses that record to give back the face, activity and attention the dog had
 * before the scene.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Staged imitation scene between a companion and its impostor double. */
public final class doubles {
    /**
     * Sub-tag inside the encounter that holds the scene's Running, Bow and Tick values, the
     * completion and retry markers, the health snapshots and the roll-copy counters.
     */
    static final String KEY = "Doubles";
    /**
     * Per-dog persistent key. While it is present, the dog is held by this scene.
     */
    private static final String OWN = "JerryDoubleGesture";
    /**
     * Scene pose values set by this class. release resets only these two poses and leaves any
     * other pose alone.
     */
    public static final int PLEADING = 17;
    public static final int COWERING = 24;
    /**
     * The main scene ends when Tick reaches 240. BOW_DURATION caps the bow phase and is also the
     * cooldown added to BowRetryAt.
     */
    private static final int DURATION = 240;
    private static final int BOW_DURATION = 200;
    private doubles() {}
    /**
     * Clamps tick to 0..140 and returns a half sine that goes from 0 down to -14 and back. Tick 70
     * gives -14, and tick 35 gives -14*sin(pi/4), about -9.9. Non-finite input gives 0.
     */
    public static float headTilt(float tick) {
        if (!Float.isFinite(tick)) return 0f;
        float t = Math.max(0f, Math.min(140f, tick));
        return (float)(-14.0 * Math.sin(Math.PI * t / 140.0));
    }
    /**
     * True whenever the record exists, even if the record no longer matches the encounter.
     */
    static boolean gesturing(companion dog) { return dog.getPersistentData().m_128441_(OWN); }
    /**
     * A dog stays under scene control only if all of these hold: the scene runs; its record
     * matches the encounter token, its own UUID and its current dimension; its action revision is
     * unchanged since begin; it is in WATCH. Its pose must also fit the phase: COWERING in a bow,
     * otherwise none or PLEADING. Any outside change to the dog breaks one of these.
     */
    static boolean controls(companion dog, CompoundTag encounter) {
        CompoundTag own = dog.getPersistentData().m_128469_(OWN);
        CompoundTag scene = encounter.m_128469_(KEY);
        return scene.m_128471_("Running") && owned(dog, own, encounter) && dog.actionRevision == own.m_128454_("Revision") &&
            dog.activity() == activity.WATCH && (scene.m_128471_("Bow") ? dog.scenePose() == COWERING :
                (dog.scenePose() == 0 || dog.scenePose() == PLEADING));
    }
    /**
     * Returns true while the scene or a roll copy holds the dogs this tick. Nothing is touched
     * unless the encounter's Actor and Dog UUIDs match fake and real.
     */
    static boolean tick(ServerLevel level, ServerPlayer owner, companion real, companion fake, CompoundTag encounter) {
        if (!encounter.m_128403_("Token") || !encounter.m_128403_("Actor") || !encounter.m_128403_("Dog") ||
                !encounter.m_128342_("Actor").equals(fake.m_20148_()) || !encounter.m_128342_("Dog").equals(real.m_20148_()))
            return false;
        CompoundTag scene = encounter.m_128469_(KEY);
        // Puts the scene tag back into the encounter so writes to scene persist even if the key
        // was missing.
        encounter.m_128365_(KEY, scene);
        // The latch clears once the owner stops using the item. A second bow therefore needs a
        // fresh aim, not a held one.
        if (!owner.m_6117_() || !owner.m_21211_().m_150930_(Items.f_42411_)) scene.m_128379_("BowLatched", false);
        // Calls cancel, which does nothing on an empty scene tag, so this is safe to run every
        // tick while blocked.
        if (encounter.m_128451_("Age") < 18000 || encounter.m_128403_("Visitor") || encounter.m_128441_("Departure") ||
            !available(owner, real, fake)) {
            cancel(real, fake, encounter);
            return false;
        }
        // Aborts a running scene in three cases: either dog left control, a dog's face differs
        // from the last one the scene applied, or a dog lost health against the snapshot taken in
        // begin.
        if (scene.m_128471_("Running") && (!controls(real, encounter) || !controls(fake, encounter) ||
            real.expression() != real.getPersistentData().m_128469_(OWN).m_128451_("AppliedFace") ||
            fake.expression() != fake.getPersistentData().m_128469_(OWN).m_128451_("AppliedFace") ||
            real.m_21223_() < scene.m_128457_("Health") || fake.m_21223_() < scene.m_128457_("VisitorHealth"))) {
            cancel(real, fake, encounter);
        }
        // After a cancel, Running is false, so a cancelled bow falls through here.
        if (scene.m_128471_("Running") && scene.m_128471_("Bow")) return bow(level, owner, real, fake, scene);
        // The roll copy runs whenever no bow is active, including between scenes.
        if (copyRoll(real, fake, scene)) return true;
        if (!scene.m_128471_("Running")) {
            // A bow may start only after a completed scene, with the latch clear and BowRetryAt
            // passed. Both dogs must be relaxed and within the 36.0 bound, and the owner must be
            // aiming. The latch is set so a continued aim can't restart the bow after it ends.
            if (scene.m_128471_("Completed") && !scene.m_128471_("BowLatched") &&
                    level.m_46467_() >= scene.m_128454_("BowRetryAt") && relaxed(real) && relaxed(fake) &&
                    real.m_20280_(fake) <= 36.0 && aimedAt(owner, real, fake)) {
                begin(level, real, fake, encounter, scene); scene.m_128379_("Bow", true); scene.m_128379_("BowLatched", true);
                for (companion dog : new companion[] { real, fake }) { face(dog, 5); dog.scenePose(COWERING); }
                return bow(level, owner, real, fake, scene);
            }
            // The three-day spacing is stored on the real dog, so it follows that dog across
            // encounters.
            long day = chronology.day(level.m_7654_().m_129783_().m_46468_()); CompoundTag progress = real.getPersistentData().m_128469_("JerryEncounters");
            // Any blocker resets Quiet, so the 60 calm ticks must be consecutive. With
            // LastDoubleDay 10, day 12 is blocked (12-10 < 3) and day 13 is allowed. The distance
            // must lie between the 2.25 and 36.0 bounds.
            if (scene.m_128471_("Completed") || level.m_46467_() < scene.m_128454_("RetryAt") || encounter.m_128471_("Inspected") ||
                    encounter.m_128471_("FightVisit") || encounter.m_128471_("PicklesVisitDue") || encounter.m_128441_("WaitingFor") ||
                    progress.m_128441_("LastDoubleDay") && day - progress.m_128454_("LastDoubleDay") < 3 || !relaxed(real) || !relaxed(fake) ||
                    real.m_20280_(fake) < 2.25 || real.m_20280_(fake) > 36.0 || !owner.m_142582_(real) || !owner.m_142582_(fake) ||
                    !farewell.observed(level, real) || !farewell.observed(level, fake)) { scene.m_128405_("Quiet", 0); return false; }
            // Quiet is capped at 60. Once calm, every tick retries the swap until exchange finds
            // both spots clear.
            int quiet = scene.m_128451_("Quiet") + 1; scene.m_128405_("Quiet", Math.min(60, quiet));
            if (quiet < 60 || !exchange(level, real, fake)) return false;
            // The progress tag is written back so LastDoubleDay persists.
            begin(level, real, fake, encounter, scene); progress.m_128356_("LastDoubleDay", day); real.getPersistentData().m_128365_("JerryEncounters", progress);
        }
        // Timeline: the real dog pleads at 40 and the double at 80. The real dog recovers and cues
        // at 180, the double recovers at 220, and the scene ends at 240.
        int tick = scene.m_128451_("Tick"); fake.voiceResponsive(false);
        real.m_21573_().m_26573_(); fake.m_21573_().m_26573_();
        // The real dog faces the owner until 180, then the double. The double faces the real dog
        // for ticks 0-79, the owner for 80-179, the real dog for 180-219, and the owner from 220.
        faceToward(real, tick >= 180 ? fake : owner); faceToward(fake, tick >= 80 && (tick < 180 || tick >= 220) ? owner : real);
        if (tick == 40) { face(real, 5); real.scenePose(PLEADING); } if (tick == 80) { face(fake, 5); fake.scenePose(PLEADING); }
        if (tick == 180) { face(real, 0); real.scenePose(0); real.cue(2, 35); } if (tick == 220) { face(fake, 7); fake.scenePose(0); }
        // Completed blocks further main scenes on this encounter and makes the bow possible.
        if (tick >= DURATION) { release(real); release(fake); scene.m_128379_("Running", false); scene.m_128379_("Completed", true); return false; }
        scene.m_128405_("Tick", tick + 1); return true;
    }
    /**
     * Snapshots health for the damage check. Saves each dog's face, activity ordinal, attention
     * and action revision before switching it to WATCH, so the saved activity is the one from
     * before the scene.
     */
    private static void begin(ServerLevel level, companion real, companion fake, CompoundTag encounter, CompoundTag scene) {
        scene.m_128379_("Running", true); scene.m_128379_("Bow", false); scene.m_128405_("Tick", 0); scene.m_128350_("Health", real.m_21223_()); scene.m_128350_("VisitorHealth", fake.m_21223_());
        for (companion dog : new companion[] { real, fake }) { CompoundTag own = new CompoundTag(); own.m_128362_("Token", encounter.m_128342_("Token"));
            own.m_128362_("Dog", dog.m_20148_()); own.m_128359_("Dimension", level.m_46472_().m_135782_().toString()); own.m_128356_("Revision", dog.actionRevision);
            own.m_128405_("Face", dog.expression()); own.m_128405_("AppliedFace", dog.expression()); own.m_128405_("Activity", dog.activity().ordinal()); own.m_128405_("Attention", dog.attentionId());
            dog.getPersistentData().m_128365_(OWN, own); dog.activity(activity.WATCH, 0); }
    }
    /**
     * Needs the owner using the item with a use count of at least 8, and sight of both dogs. A
     * 12-unit ray from the owner's eye along the look vector must then hit either dog's box, grown
     * by 0.45.
     */
    private static boolean aimedAt(ServerPlayer owner, companion real, companion fake) {
        if (!owner.m_6117_() || !owner.m_21211_().m_150930_(Items.f_42411_) || owner.m_21252_() < 8 || !owner.m_142582_(real) || !owner.m_142582_(fake)) return false;
        Vec3 eye = owner.m_146892_(); Vec3 end = eye.m_82549_(owner.m_20154_().m_82490_(12.0));
        return real.m_20191_().m_82400_(0.45).m_82371_(eye, end).isPresent() || fake.m_20191_().m_82400_(0.45).m_82371_(eye, end).isPresent();
    }
    /**
     * Ends when Tick reaches 200 or the aim lapses, and sets BowRetryAt 200 ticks ahead.
     * BowLatched stays set until the owner lets go of the item.
     */
    private static boolean bow(ServerLevel level, ServerPlayer owner, companion real, companion fake, CompoundTag scene) {
        int tick = scene.m_128451_("Tick");
        if (tick >= BOW_DURATION || !aimedAt(owner, real, fake)) {
            release(real); release(fake); scene.m_128379_("Running", false); scene.m_128379_("Bow", false);
            scene.m_128356_("BowRetryAt", level.m_46467_() + BOW_DURATION); return false;
        }
        fake.voiceResponsive(false);
        for (companion dog : new companion[] { real, fake }) { dog.m_21573_().m_26573_(); faceToward(dog, owner); }
        scene.m_128405_("Tick", tick + 1); return true;
    }
    /**
     * Target heading is atan2(-dx, dz) in degrees. Body and head yaw are moved together through
     * Mth with a step argument of 6, and head look and attention are pointed at the target.
     */
    private static void faceToward(companion dog, LivingEntity target) {
        Vec3 toward = target.m_20182_().m_82546_(dog.m_20182_());
        float heading = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float yaw = Mth.m_14148_(dog.f_20883_, heading, 6f);
        dog.m_146922_(yaw); dog.f_20883_ = yaw; dog.m_21563_().m_24960_(target, 12f, 8f); dog.attention(target.m_19879_());
    }
    /**
     * When the real dog starts a roll it hasn't been copied for, and the double is near and can
     * see it, the double watches for 35 ticks and then rolls for 60. Storing the revision in
     * LastRoll stops the same roll being copied twice. The copy aborts if the real dog starts
     * another action, loses sight, moves out of the 100.0 bound, or the double takes a pose.
     */
    private static boolean copyRoll(companion real, companion fake, CompoundTag scene) {
        boolean watching = real.activity() == activity.ROLL && real.actionTicks > 0 &&
            fake.m_20280_(real) <= 100.0 && fake.m_142582_(real);
        if (!scene.m_128471_("Running") && watching && relaxed(fake) && (!scene.m_128441_("LastRoll") ||
                scene.m_128454_("LastRoll") != real.actionRevision)) { scene.m_128356_("LastRoll", real.actionRevision); scene.m_128405_("CopyWait", 35); }
        if (!scene.m_128441_("CopyWait") && !scene.m_128441_("CopyTicks")) return false;
        if (real.actionRevision != scene.m_128454_("LastRoll") || !real.m_142582_(fake) || real.m_20280_(fake) > 100.0 || fake.scenePose() != 0) { stopCopy(fake, scene); return false; }
        if (scene.m_128441_("CopyWait")) {
            fake.m_21573_().m_26573_(); fake.attention(real.m_19879_()); fake.m_21563_().m_24960_(real, 12f, 8f); int wait = scene.m_128451_("CopyWait") - 1;
            scene.m_128405_("CopyWait", wait); if (wait > 0) return true; scene.m_128473_("CopyWait"); scene.m_128405_("CopyTicks", 60); fake.activity(activity.ROLL, 60); return true;
        }
        // Returns true while counting down and false on the tick the copy ends.
        int left = scene.m_128451_("CopyTicks") - 1; scene.m_128405_("CopyTicks", left); if (left > 0) return true; stopCopy(fake, scene); return false;
    }
    /**
     * Switches the double back to FOLLOW only if it was in the rolling phase and still rolling. A
     * copy still in its waiting phase is just cleared.
     */
    private static void stopCopy(companion fake, CompoundTag scene) {
        if (fake != null && scene.m_128441_("CopyTicks") && fake.activity() == activity.ROLL) fake.activity(activity.FOLLOW, 0);
        scene.m_128473_("CopyWait"); scene.m_128473_("CopyTicks");
    }
    /**
     * Requires the real dog to be non-impostor and the double an impostor, with the same non-null
     * owner UUID. Both must share the owner's level within the 144.0 bound, and the real dog must
     * see the double.
     */
    private static boolean available(ServerPlayer owner, companion real, companion fake) {
        return owner.m_6084_() && !owner.m_5803_() && !owner.m_5833_() && !real.isImpostor() && fake.isImpostor() && real.belongsToPlayer(owner) &&
            real.m_21805_() != null && real.m_21805_().equals(fake.m_21805_()) && safe(real) && safe(fake) && real.m_9236_() == owner.m_9236_() &&
            fake.m_9236_() == owner.m_9236_() && owner.m_20280_(real) < 144.0 && owner.m_20280_(fake) < 144.0 && real.m_142582_(fake);
    }
    /**
     * Rejects a dog that fails any of these state checks, has a target, or is owned by ritual.
     */
    private static boolean safe(companion dog) { return dog.m_6084_() && !dog.monster() && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_() &&
        !dog.m_20072_() && !dog.m_20077_() && !dog.m_6060_() && dog.f_20916_ == 0 && dog.m_5448_() == null && !ritual.owns(dog); }
    /**
     * Relaxed means no current action or pose, an empty held item, no bone, and an activity of
     * IDLE, FOLLOW or WATCH.
     */
    private static boolean relaxed(companion dog) { return dog.m_20096_() && !dog.working() && !dog.m_21827_() && dog.actionTicks <= 0 && dog.scenePose() == 0 &&
        dog.m_21205_().m_41619_() && !dog.carriesBone() && (dog.activity() == activity.IDLE || dog.activity() == activity.FOLLOW || dog.activity() == activity.WATCH); }
    /**
     * Swaps the two dogs' positions. Each destination is checked with the other dog ignored, since
     * it stands there. Navigation and motion are cleared before teleporting, and recovery is told
     * about the real dog afterwards.
     */
    private static boolean exchange(ServerLevel level, companion real, companion fake) {
        Vec3 a = real.m_20182_(), b = fake.m_20182_(); if (!clear(level, real, fake, b) || !clear(level, fake, real, a)) return false;
        real.m_21573_().m_26573_(); fake.m_21573_().m_26573_(); real.m_20256_(Vec3.f_82478_); fake.m_20256_(Vec3.f_82478_);
        real.m_6021_(b.f_82479_, b.f_82480_, b.f_82481_); fake.m_6021_(a.f_82479_, a.f_82480_, a.f_82481_);
        for (companion dog : new companion[] { real, fake }) level.m_8767_(ParticleTypes.f_123796_, dog.m_20185_(), dog.m_20186_() + 0.45, dog.m_20189_(), 24, 0.3, 0.35, 0.3, 0.025);
        recovery.get(level.m_7654_()).remember(real); return true;
    }
    /**
     * Moves the dog's box to the spot. The spot must be loaded, inside the border and have a
     * sturdy up face below it. There must be no fluid at or under the feet, no block collisions,
     * and no entities except the other dog.
     */
    private static boolean clear(ServerLevel level, companion dog, companion other, Vec3 spot) {
        BlockPos feet = BlockPos.m_274446_(spot); AABB box = dog.m_20191_().m_82383_(spot.m_82546_(dog.m_20182_()));
        return level.m_46805_(feet) && level.m_6857_().m_61935_(box) && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP) &&
            level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7495_()).m_76178_() && !level.m_186434_(dog, box).iterator().hasNext() &&
            level.m_6249_(dog, box, e -> e != other && e.m_6087_() && !e.m_5833_()).isEmpty();
    }
    /**
     * Records the applied face so tick can notice outside changes and release can restore the face
     * only if it is still the applied one.
     */
    private static void face(companion dog, int face) { dog.expression(face); dog.getPersistentData().m_128469_(OWN).m_128405_("AppliedFace", face); }
    /**
     * Does nothing on an empty scene. Otherwise it pushes RetryAt 600 ticks ahead, and BowRetryAt
     * too if a bow was active. A null real dog skips both timers.
     */
    static void cancel(companion real, companion fake, CompoundTag encounter) {
        CompoundTag scene = encounter.m_128469_(KEY); if (scene.m_128456_()) return; release(real); release(fake); stopCopy(fake, scene);
        if (scene.m_128471_("Bow") && real != null) scene.m_128356_("BowRetryAt", real.m_9236_().m_46467_() + BOW_DURATION); scene.m_128379_("Bow", false);
        scene.m_128379_("Running", false); scene.m_128405_("Quiet", 0); if (real != null) scene.m_128356_("RetryAt", real.m_9236_().m_46467_() + 600L);
    }
    /**
     * Drops a leftover record that no longer matches the encounter, such as one from a scene that
     * ended elsewhere.
     */
    static void recover(companion dog, CompoundTag encounter) { if (dog.getPersistentData().m_128441_(OWN) && !controls(dog, encounter)) release(dog); }
    private static boolean owned(companion dog, CompoundTag own, CompoundTag encounter) {
        return own.m_128403_("Token") && encounter.m_128403_("Token") && own.m_128342_("Token").equals(encounter.m_128342_("Token")) &&
            own.m_128403_("Dog") && own.m_128342_("Dog").equals(dog.m_20148_()) && dog.m_9236_().m_46472_().m_135782_().toString().equals(own.m_128461_("Dimension"));
    }
    /**
     * Always removes the record and clears a scene pose. Face, activity and attention are restored
     * only if the action revision is unchanged. The face comes back only if still the applied one,
     * and the activity only from WATCH with an in-range ordinal. Attention falls back to -1.
     */
    private static void release(companion dog) {
        if (dog == null || !dog.getPersistentData().m_128441_(OWN)) return; CompoundTag own = dog.getPersistentData().m_128469_(OWN); dog.getPersistentData().m_128473_(OWN);
        if (dog.scenePose() == PLEADING || dog.scenePose() == COWERING) dog.scenePose(0);
        if (dog.actionRevision != own.m_128454_("Revision")) return; if (dog.expression() == own.m_128451_("AppliedFace")) dog.expression(own.m_128451_("Face"));
        if (dog.activity() == activity.WATCH) { int index = own.m_128451_("Activity"); if (index >= 0 && index < activity.values().length) dog.activity(activity.values()[index], 0); }
        dog.attention(own.m_128441_("Attention") ? own.m_128451_("Attention") : -1);
    }
}
