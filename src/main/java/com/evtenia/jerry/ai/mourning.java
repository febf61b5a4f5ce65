/*
 * Runs a timed grief performance when the companion sees an unmarked remains entity within 10
 * blocks that it has not seen before. The FeigningGrief tag holds the body, start time, frame
 * counter and end time. Plain bodies give a still 100-tick run with expression 6. Puppy-loss
 * bodies, or the body recorded under FirstPetDiscovery, give a 180-tick animation driven by face,
 * turn, pitch and eyes. The tick exits early while other systems hold the companion, and restores
 * the saved expression when a run ends.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

/** Makes the dog feign grief when it sees an unmarked body nearby. */
public final class mourning {
    private mourning() {}

    static boolean active(companion dog) {
        return dog.getPersistentData().m_128469_("FeigningGrief").m_128441_("Until");
    }

    public static void tick(companion dog) {
        // Whenever the level's f_46443_ flag is false, the grief tick resets to -1 on every call
        // and is only set again below while a run lasts.
        if (!dog.m_9236_().f_46443_) dog.griefTick(-1);
        if (innocence.hidden(dog)) return;
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        if (dog.ordinaryFace() || dog.monster() || dog.scenePose() != 0
                || dog.sunWatching() || ritual.owns(dog) || liberation.controls(dog)
                || director.controls(dog) || obsession.reacting(dog)
                || puppies.active(dog) || innocence.performing(dog)
                || dog.hugLookTick() > 0 || dog.funnyTick() != 0) return;
        CompoundTag memory = dog.getPersistentData().m_128469_("FeigningGrief");
        // The compound is stored back so writes to it persist even when it was freshly created.
        dog.getPersistentData().m_128365_("FeigningGrief", memory);
        CompoundTag first = dog.getPersistentData().m_128469_("FirstPetDiscovery");
        boolean animated = memory.m_128471_("Puppy") || memory.m_128471_("Tom");
        int duration = animated ? 180 : 100;
        if (memory.m_128441_("Until")) {
            // Frame, when present, holds the elapsed count; state without it falls back to the
            // time since Since, clamped to 0..duration.
            int elapsed = memory.m_128441_("Frame") ? memory.m_128451_("Frame")
                    : (int) Math.min(duration, Math.max(0L,
                    level.m_46467_() - memory.m_128454_("Since")));
            // Frame advances at most once per distinct time value, so repeated calls within one
            // tick do not speed up the animation.
            if (memory.m_128454_("Sample") != level.m_46467_()) {
                memory.m_128356_("Sample", level.m_46467_());
                elapsed++;
                memory.m_128405_("Frame", elapsed);
            }
            if (elapsed < duration) {
                // Until is pushed forward to match the frames remaining, so a pause in ticking
                // does not cut the run short.
                memory.m_128356_("Until", level.m_46467_() + duration - elapsed);
                // Plain runs use frame -1, which keeps expression 6 and leaves movement alone.
                int frame = animated ? elapsed : -1;
                dog.griefTick(frame);
                dog.expression(frame < 0 ? 6
                        : face(frame));
                if (frame >= 0) {
                    dog.m_21573_().m_26573_();
                    dog.activity(activity.WATCH, 0);
                }
                if (memory.m_128403_("Body") && level.m_8791_(
                        memory.m_128342_("Body")) instanceof remains body) {
                    dog.m_21563_().m_24960_(body, 12.0f, 8.0f);
                }
                return;
            }
            // The saved face is restored only if grief still owns the expression, so a face that
            // something else set in the meantime is kept.
            if (dog.expression() == 6
                    || animated && dog.expression() == 1) {
                dog.expression(memory.m_128451_("Face"));
            }
            if (animated) innocence.afterGrief(dog);
            memory.m_128473_("Until");
            memory.m_128473_("Body");
            memory.m_128473_("Since");
            memory.m_128473_("Puppy");
            memory.m_128473_("Tom");
            memory.m_128473_("Frame");
            memory.m_128473_("Sample");
        }
        // New bodies are only looked for every 10 ticks.
        if (dog.f_19797_ % 10 != 0) return;
        CompoundTag seen = memory.m_128469_("Seen");
        memory.m_128365_("Seen", seen);
        for (remains body : level.m_6443_(remains.class,
                dog.m_20191_().m_82400_(10.0), b -> b.mark() == 0 && b.m_6084_())) {
            // Seen is keyed by the UUID string, so each body triggers grief only once.
            if (seen.m_128471_(body.m_20148_().toString()) || !dog.m_142582_(body)) continue;
            seen.m_128379_(body.m_20148_().toString(), true);
            memory.m_128405_("Face", dog.expression());
            memory.m_128362_("Body", body.m_20148_());
            boolean puppy = body.getPersistentData().m_128471_("PuppyLoss");
            // tom holds only when the body's UUID matches the Body recorded under
            // FirstPetDiscovery and a Victim is present there.
            boolean tom = first.m_128403_("Victim") && first.m_128403_("Body")
                    && first.m_128342_("Body").equals(body.m_20148_());
            if (tom) {
                first.m_128379_("Pretended", true);
                first.m_128405_("SadTicks", 0);
                first.m_128473_("SadFace");
            }
            memory.m_128379_("Puppy", puppy);
            memory.m_128356_("Since", level.m_46467_());
            memory.m_128379_("Tom", tom);
            memory.m_128405_("Frame", 0);
            memory.m_128356_("Sample", level.m_46467_());
            memory.m_128356_("Until", level.m_46467_()
                    + (!puppy && !tom ? 100 : 180));
            if (puppy) {
                // Every unmarked puppy-loss body in range is marked seen at once, so a group of
                // them gives one performance rather than one per body.
                for (remains other : level.m_6443_(remains.class,
                        dog.m_20191_().m_82400_(10.0),
                        b -> b.mark() == 0 && b.getPersistentData().m_128471_("PuppyLoss"))) {
                    seen.m_128379_(other.m_20148_().toString(), true);
                }
            }
            dog.griefTick(!puppy && !tom ? -1 : 0);
            dog.expression(6);
            if (puppy || tom) {
                dog.m_21573_().m_26573_();
                dog.activity(activity.WATCH, 0);
            }
            // Only the first qualifying body in a scan starts a run.
            return;
        }
    }

    /** Expression 1 between frames 100 and 150 of the animation, otherwise expression 6. */
    public static int face(int frame) {
        return frame >= 100 && frame < 150 ? 1
                : 6;
    }

    public static float turn(float frame) {
        // t ramps from 0 to 1 over frames 0-26, and sqrt(1-(t-1)^2) eases it out along a quarter
        // circle; e.g. frame 13 gives t 0.5 and about 0.87.
        float t = Mth.m_14036_(frame / 26.0f, 0.0f, 1.0f);
        return (float) Math.sqrt(1.0f - (t - 1.0f) * (t - 1.0f))
                * amount(frame);
    }

    public static float amount(float frame) {
        // Fades from 1 at frame 168 to 0 at frame 180, so the pose ends together with the
        // 180-frame run.
        return Mth.m_14036_((180.0f - frame) / 12.0f, 0.0f, 1.0f);
    }

    public static float pitch(float frame) {
        // nod rises from 0 to 1 over frames 150-159 and falls back over 159-168; e.g. frame 154.5
        // gives 0.5.
        float nod = frame < 150.0f ? 0.0f : frame < 159.0f
                ? (frame - 150.0f) / 9.0f : Mth.m_14036_((168.0f - frame) / 9.0f, 0.0f, 1.0f);
        return (-37.0f + 46.0f * turn(frame) - 39.0f * nod) * amount(frame);
    }

    public static gaze eyes(float frame) {
        // Side steps through -1, 1, -1 across frames 103-123 and is 1 during 129-136; vertical is
        // -0.65 during 123-129 and 0.65 during 136-143, and rests at 0.25 outside frames 100-150.
        float side = frame < 103.0f ? 0.0f : frame < 110.0f ? -1.0f : frame < 116.0f
                ? 1.0f : frame < 123.0f ? -1.0f : frame < 129.0f ? 0.0f
                : frame < 136.0f ? 1.0f : 0.0f;
        float vertical = frame >= 123.0f && frame < 129.0f ? -0.65f
                : frame >= 136.0f && frame < 143.0f ? 0.65f
                : frame < 100.0f || frame >= 150.0f ? 0.25f : 0.0f;
        return new gaze(side, vertical, 0.0f);
    }
}
