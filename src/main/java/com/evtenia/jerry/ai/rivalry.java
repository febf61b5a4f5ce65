/*
 * Scripts a timed scene between two companions, real and fake, advanced once per server tick by
 * tick, which returns true while the scene controls both dogs. Shared progress sits in a sub-tag
 * of the encounter tag, while each dog's own data keeps the action revision and face it had at the
 * start. A run first brings the dogs within reach, then plays a fixed 345-frame timeline. Its
 * motion comes from offset curves along and across the line between the dogs, and its sounds and
 * particles come from perform. Every ending goes through finish.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class rivalry {
    private static final String KEY = "JerryRivalry";
    public static final int POSE = 24;
    public static final int LEAP_END = 49;
    public static final int CLOUD_END = 79;
    public static final int FLUNG_END = 87;
    public static final int RISE_REAL = 175;
    public static final int RISE_FAKE = 177;
    public static final int STOOD = 185;
    public static final int MEET_FROM = 198;
    public static final int MEET_TO = 241;
    public static final int PART_FROM = 293;
    public static final int PART_REAL = 315;
    public static final int PART_FAKE = 318;
    public static final int END = 345;
    private static final double BACK = 3.1;
    private static final double THROWN_ALONG = -1.63;
    private static final double THROWN_ACROSS = -3.9;

    private rivalry() {
    }

    /**
     * True only while the dog is a recorded participant of a running scene and its action revision
     * still matches the one saved at the start, so no other code has given it an action since. It
     * must also not be in monster form, hold no pose but the scene pose and not be riding.
     */
    static boolean controls(companion dog, CompoundTag encounter) {
        CompoundTag state = encounter.m_128469_(KEY);
        return state.m_128471_("Running")
                && state.m_128403_("Real")
                && state.m_128403_("Fake")
                && (state.m_128342_("Real").equals(dog.m_20148_()) || state.m_128342_("Fake").equals(dog.m_20148_()))
                && dog.actionRevision == dog.getPersistentData().m_128469_(KEY).m_128454_("Revision")
                && !dog.monster()
                && (dog.scenePose() == 0 || dog.scenePose() == POSE)
                && !dog.m_20159_();
    }

    private static boolean free(companion dog) {
        return dog.scenePose() == 0 || dog.scenePose() == POSE;
    }

    static boolean tick(ServerLevel level, ServerPlayer owner, companion real, companion fake, CompoundTag encounter) {
        CompoundTag state = encounter.m_128469_(KEY);
        // Stores the sub-tag back so writes below persist even when the encounter had none, as a
        // missing sub-tag reads as a new empty one.
        encounter.m_128365_(KEY, state);
        // Once the real dog has completed a run, the scene never starts again for it.
        if (real.getPersistentData().m_128471_("JerryRivalrySeen")) return false;
        // Both dogs must be alive, not riding or ridden, out of water, not sitting, without a
        // target and in this level. The owner must be alive, not spectating and within 16 blocks
        // of each dog (squared 256).
        boolean safe = real.m_6084_() && fake.m_6084_()
                && !real.monster() && !fake.monster()
                && free(real) && free(fake)
                && !real.m_20159_() && !fake.m_20159_()
                && !real.m_20160_() && !fake.m_20160_()
                && !real.m_20072_() && !fake.m_20072_()
                && !real.m_21827_() && !fake.m_21827_()
                && real.m_5448_() == null && fake.m_5448_() == null
                && real.m_9236_() == level && fake.m_9236_() == level
                && owner.m_6084_() && !owner.m_5833_()
                && owner.m_20280_(real) < 256.0 && owner.m_20280_(fake) < 256.0;

        // A running scene aborts as soon as either dog is unsafe or no longer controlled; finish
        // then delays the next try by 400 ticks.
        if (state.m_128471_("Running") && (!safe
                || !controls(real, encounter)
                || !controls(fake, encounter))) {
            finish(real, fake, state, false);
            return false;
        }
        if (!state.m_128471_("Running")) {
            // Starting also needs no other encounter event pending, the retry time reached, both
            // dogs idle, at most 8 blocks apart (squared 64) and both in the owner's sight.
            if (!safe
                    || encounter.m_128403_("Visitor")
                    || encounter.m_128471_("Inspected")
                    || encounter.m_128471_("FightVisit")
                    || encounter.m_128471_("PicklesVisitDue")
                    || level.m_46467_() < state.m_128454_("RetryAt")
                    || real.working() || fake.working()
                    || real.actionTicks > 0 || fake.actionTicks > 0
                    || real.m_20280_(fake) > 64.0
                    || !owner.m_142582_(real) || !owner.m_142582_(fake)) {
                return false;
            }
            // Saving each dog's revision and face lets controls detect outside changes and lets
            // finish restore the face.
            state.m_128379_("Running", true);
            state.m_128362_("Real", real.m_20148_());
            state.m_128362_("Fake", fake.m_20148_());
            state.m_128405_("Tick", 0);
            state.m_128405_("Approach", 0);
            for (companion dog : new companion[]{real, fake}) {
                CompoundTag saved = new CompoundTag();
                saved.m_128356_("Revision", dog.actionRevision);
                saved.m_128405_("Face", dog.expression());
                dog.getPersistentData().m_128365_(KEY, saved);
                dog.activity(activity.FOLLOW, 0);
                dog.m_21573_().m_26573_();
            }
        }
        // Squared horizontal distance; the dogs walk closer before the scene starts.
        double distance = real.m_20182_().m_82546_(fake.m_20182_()).m_165925_();
        // Before frame 0 the dogs close to 3.4 blocks (3.4² = 11.56). The real dog re-paths to the
        // fake on approach counts 1, 9, 17 and so on, and after 100 tries or a lost line of sight
        // the attempt is dropped.
        if (state.m_128451_("Tick") == 0 && !state.m_128441_("Gap")
                && distance > 11.559999999999999) {
            int approach = state.m_128451_("Approach") + 1;
            state.m_128405_("Approach", approach);
            if (approach > 100 || !real.m_142582_(fake)) {
                finish(real, fake, state, false);
                return false;
            }
            if (approach % 8 == 1) real.m_21573_().m_5624_(fake, 0.9);
            face(real, fake, 10F);
            face(fake, real, 10F);
            return true;
        }
        // Fixes the gap and the unit direction from fake to real once, so later motion follows
        // this line wherever the dogs drift. Dogs under 0.1 blocks apart use the fake's facing
        // instead.
        if (!state.m_128441_("Gap")) {
            Vec3 line = real.m_20182_().m_82546_(fake.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (line.m_82556_() < 0.01) line = Vec3.m_82498_(0F, fake.m_146908_());
            state.m_128347_("Gap", line.m_165924_());
            line = line.m_82541_();
            state.m_128347_("LineX", line.f_82479_);
            state.m_128347_("LineZ", line.f_82481_);
            real.scenePose(POSE);
            fake.scenePose(POSE);
        }

        // Frames 0 to 344 are played; the call that reaches 345 ends the run as completed.
        int tick = state.m_128451_("Tick");
        state.m_128405_("Tick", tick + 1);
        if (tick >= END) {
            finish(real, fake, state, true);
            return false;
        }
        real.m_21573_().m_26573_();
        fake.m_21573_().m_26573_();
        real.scenePerformance(POSE, tick);
        fake.scenePerformance(POSE, tick);
        // Each dog moves by its curve's change from this frame to the next, so the curves are
        // offsets from the start along the line and its horizontal perpendicular. A move cut short
        // by collision is not made up later.
        Vec3 along = new Vec3(state.m_128459_("LineX"), 0.0, state.m_128459_("LineZ"));
        Vec3 across = new Vec3(along.f_82481_, 0.0, -along.f_82479_);
        double gap = state.m_128459_("Gap");
        step(real, along.m_82490_(realAlong(tick + 1) - realAlong(tick))
                .m_82549_(across.m_82490_(realAcross(tick + 1) - realAcross(tick))));
        step(fake, along.m_82490_(fakeAlong(tick + 1, gap) - fakeAlong(tick, gap))
                .m_82549_(across.m_82490_(fakeAcross(tick + 1) - fakeAcross(tick))));
        // Dogs turn toward each other only before LEAP_END and from STOOD on, at up to 40 degrees
        // per tick in the first 8 frames.
        if (tick < LEAP_END || tick >= STOOD) {
            face(real, fake, tick < 8 ? 40F : 18F);
            face(fake, real, tick < 8 ? 40F : 18F);
        }
        real.activity(activity.FOLLOW, 0);
        fake.activity(activity.FOLLOW, 0);
        real.expression(realFace(tick));
        fake.expression(fakeFace(tick));
        perform(level, real, fake, tick);
        return true;
    }

    private static void perform(ServerLevel level, companion real, companion fake, int tick) {
        if (tick == 0) fake.m_5496_(SoundEvents.f_12619_, 0.9F, 0.75F);
        if (tick == 42) real.m_5496_(SoundEvents.f_12625_, 0.7F, 1.1F);
        if (tick >= LEAP_END && tick < CLOUD_END) {
            Vec3 middle = real.m_20182_().m_82549_(fake.m_20182_()).m_82490_(0.5);
            if (tick == LEAP_END) {
                level.m_8767_(ParticleTypes.f_123813_, middle.f_82479_,
                        middle.f_82480_ + 0.6, middle.f_82481_, 4, 0.5, 0.35, 0.5, 0.1);
            } else if (tick % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123813_, middle.f_82479_,
                        middle.f_82480_ + 0.6, middle.f_82481_, 1, 0.7, 0.4, 0.7, 0.1);
            }
            level.m_8767_(ParticleTypes.f_123759_, middle.f_82479_,
                    middle.f_82480_ + 0.5, middle.f_82481_, 5, 0.7, 0.35, 0.7, 0.04);
            // Every 6 frames of the window the sound alternates dogs: offsets 0, 12 and 24 use the
            // real dog, 6 and 18 the fake, with pitch 0.8 to 1.2 from tick % 5.
            if ((tick - LEAP_END) % 6 == 0) {
                ((tick - LEAP_END) % 12 == 0 ? real : fake).m_5496_(SoundEvents.f_12619_,
                        0.9F, 0.8F + (tick % 5) * 0.1F);
            }
            if ((tick - LEAP_END) % 10 == 3) {
                ((tick - LEAP_END) % 20 == 3 ? fake : real).m_5496_(SoundEvents.f_12621_,
                        0.8F, 1.0F);
            }
            if (tick == LEAP_END) {
                level.m_6263_(null, middle.f_82479_, middle.f_82480_, middle.f_82481_,
                        SoundEvents.f_12314_, SoundSource.NEUTRAL, 1.0F, 0.7F);
            }
        }
        if (tick == CLOUD_END) real.m_5496_(SoundEvents.f_12621_, 1.0F, 0.9F);
        if (tick == FLUNG_END) real.m_5496_(SoundEvents.f_12319_, 0.8F, 1.0F);
        if (tick == 100) real.m_5496_(SoundEvents.f_12625_, 0.7F, 0.9F);
        if (tick == 112) fake.m_5496_(SoundEvents.f_12625_, 0.6F, 0.8F);
        if (tick == PART_FAKE - 38) fake.m_5496_(SoundEvents.f_12619_, 0.65F, 0.7F);
        if (tick == PART_FAKE - 34) real.m_5496_(SoundEvents.f_12619_, 0.65F, 1.0F);
    }

    /**
     * Smoothstep: clamps to 0..1 and returns 3t² − 2t³, so 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static double smooth(double value) {
        double t = Mth.m_14008_(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Eased progress through a window: 0 until from, 1 from to onward, so for the meeting frame
     * 198 gives 0 and frame 241 gives 1.
     */
    private static double stage(int tick, int from, int to) {
        return smooth((tick - from) / (double) (to - from));
    }

    /**
     * Real offset: backs 3.1 over frames 0–48, is carried 4.73 back over 79–87 (net −1.63), then
     * moves 2.4 forward while meeting and 1.59 back when parting.
     */
    private static double realAlong(int tick) {
        return BACK * Mth.m_14008_(tick / 48.0, 0.0, 1.0)
                + -4.73 * Mth.m_14008_((tick - CLOUD_END) / 8.0, 0.0, 1.0)
                + 2.4 * stage(tick, MEET_FROM, MEET_TO)
                - 1.59 * stage(tick, PART_FROM, PART_REAL);
    }

    private static double realAcross(int tick) {
        return THROWN_ACROSS * Mth.m_14008_((tick - CLOUD_END) / 8.0, 0.0, 1.0)
                + 1.43 * stage(tick, MEET_FROM, MEET_TO)
                - 1.23 * stage(tick, PART_FROM, PART_REAL);
    }

    /**
     * Measured from the real dog's start: the fake begins at −gap and reaches 2.6 by frame 49, 0.5
     * short of the real dog's 3.1 whatever the gap. A gap of 3 means 5.6 blocks in 49 frames.
     */
    private static double fakeAlong(int tick, double gap) {
        return -gap + (gap + 2.6)
                * Mth.m_14008_(tick / 49.0, 0.0, 1.0)
                - 1.68 * stage(tick, MEET_FROM, MEET_TO)
                + 1.29 * stage(tick, PART_FROM, PART_FAKE);
    }

    private static double fakeAcross(int tick) {
        return -1.19 * stage(tick, MEET_FROM, MEET_TO)
                + 0.8 * stage(tick, PART_FROM, PART_FAKE);
    }

    /**
     * Both dogs switch to the same face at frame 280 (PART_FAKE − 38); the fake keeps its second
     * face until 131 instead of 115.
     */
    private static int realFace(int tick) {
        return tick < 78 ? 6 : tick < 115 ? 12 : tick < PART_FAKE - 38 ? 10 : 4;
    }

    private static int fakeFace(int tick) {
        return tick < 78 ? 4 : tick < 131 ? 12 : tick < PART_FAKE - 38 ? 10 : 4;
    }

    public static boolean walking(float frame, boolean fake) {
        return frame >= STOOD;
    }

    /**
     * Skips moves shorter than about 0.0003 blocks (squared 1e-7), as on the flat stretches of
     * every curve.
     */
    private static void step(companion dog, Vec3 delta) {
        if (delta.m_82556_() < 1.0E-7) return;
        dog.m_6478_(MoverType.SELF, delta);
    }

    /**
     * Turns at most rate degrees per call toward the other dog and copies the yaw to body and
     * head. It is skipped within 0.1 blocks, where the direction is unreliable.
     */
    private static void face(companion dog, companion other, float rate) {
        Vec3 delta = other.m_20182_().m_82546_(dog.m_20182_());
        if (delta.m_165925_() < 0.01) return;
        float yaw = Mth.m_14148_(dog.m_146908_(), (float) Math.toDegrees(
                Math.atan2(-delta.f_82479_, delta.f_82481_)), rate);
        dog.m_146922_(yaw);
        dog.f_20883_ = yaw;
        dog.m_5616_(yaw);
        dog.m_21563_().m_24960_(other, 20F, 15F);
    }

    /**
     * Restores the saved face and following only for a dog whose revision still matches, so an
     * action given by other code survives. The scene returns to its approach phase with a retry
     * 400 ticks later. A completed run also marks the real dog as seen, which blocks any rerun,
     * and opens betrayal.
     */
    private static void finish(companion real, companion fake, CompoundTag state, boolean done) {
        for (companion dog : new companion[]{real, fake}) {
            CompoundTag old = dog.getPersistentData().m_128469_(KEY);
            if (dog.scenePose() == POSE) dog.scenePose(0);
            if (old.m_128441_("Revision") && dog.actionRevision == old.m_128454_("Revision")) {
                dog.m_21573_().m_26573_();
                dog.activity(activity.FOLLOW, 0);
                dog.expression(old.m_128451_("Face"));
            }
            dog.getPersistentData().m_128473_(KEY);
        }
        state.m_128379_("Running", false);
        state.m_128473_("Gap");
        state.m_128405_("Tick", 0);
        state.m_128356_("RetryAt", real.m_9236_().m_46467_() + 400L);
        if (done) {
            real.getPersistentData().m_128379_("JerryRivalrySeen", true);
            betrayal.open(real, fake);
        }
    }
}
