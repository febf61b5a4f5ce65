/*
 * Runs a first-day scene: a tame companion walks to a bed surface or stays where it is, sits
 * facing away from its owner, and holds still while nearby players look on. tick is called with
 * the owner; it picks the spot, walks there and seats the dog, keeping state in the
 * "FirstQuietDay" tag. settle pins the seated pose and turns the head. hear lets a player start up
 * to two spins, kept under "FirstConversation". cancel ends the scene with a 1600-tick cooldown.
 * The state is tied to the dog's actionRevision and dimension, so a change to either ends it.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class acclimation {
    private static final String KEY = "FirstQuietDay";
    public static final String CONVERSATION = "FirstConversation";
    public static final int SPIN_TICKS = 40;

    private acclimation() {}

    /**
     * Swings between -34 and 34 over a 43-tick period; for example, tick 10.75 gives 34.
     */
    public static float tail(float tick) {
        return 34 * Mth.m_14031_(tick * (float) Math.PI * 2 / 43);
    }

    /**
     * Only works while the dog sits in quiet rest. It returns true even when no turn starts. A new
     * turn needs fewer than 2 turns so far and 60 ticks since the last one. It pushes Until to at
     * least 100 ticks ahead, so the sit outlasts the 40-tick spin.
     */
    public static boolean hear(companion dog, ServerPlayer player) {
        if (!dog.quietRest() || !safe(dog)) return false;
        CompoundTag pose = dog.getPersistentData().m_128469_(KEY);
        if (!pose.m_128471_("Seated") || !valid(dog, pose)) return false;
        CompoundTag state = dog.getPersistentData().m_128469_(CONVERSATION);
        // Stored back so the counters written below stay under CONVERSATION.
        dog.getPersistentData().m_128365_(CONVERSATION, state);
        long now = dog.m_9236_().m_46467_();
        if (state.m_128451_("Turns") < 2 && (!state.m_128441_("Started") || now - state.m_128454_("Started") >= 60)) {
            state.m_128405_("Turns", state.m_128451_("Turns") + 1);
            state.m_128356_("Started", now);
            state.m_128350_("Yaw", pose.m_128457_("Yaw"));
            pose.m_128356_("Until", Math.max(pose.m_128454_("Until"), now + SPIN_TICKS + 60L));
            dog.lastVoiceTick = now;
        }
        return true;
    }

    /**
     * Smoothstep over 40 ticks: it gives 0 at the start, 180 at tick 20 and 360 at tick 40, and is
     * clamped beyond.
     */
    public static float spin(float ticks) {
        float t = Mth.m_14036_(ticks / SPIN_TICKS, 0, 1);
        return 360 * t * t * (3 - 2 * t);
    }

    /**
     * Returns true while the scene controls the dog. A failed check, an owner beyond 32 blocks
     * (squared 1024) or a day change cancels the scene.
     */
    public static boolean tick(companion dog, LivingEntity owner, boolean firstDay) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        long day = chronology.day(level.m_7654_().m_129783_().m_46468_());
        long now = level.m_46467_();
        if (!firstDay || !safe(dog) || owner == null || !owner.m_6084_() || owner.m_9236_() != level || dog.m_20280_(owner) > 1_024) {
            cancel(dog);
            return false;
        }
        // The first call fixes the scene's day, so a new day later ends it.
        if (!state.m_128441_("Day")) {
            state.m_128356_("Day", day);
            dog.getPersistentData().m_128365_(KEY, state);
        }
        if (day != state.m_128454_("Day")) {
            cancel(dog);
            return false;
        }
        // Starting needs four things: the cooldown to be over, no pending action, one of four calm
        // activities, and ground under the dog with no watcher. The spot is a nearby bed surface,
        // or else where the dog stands, and it must fit the dog's slightly raised box. The
        // approach gets 800 ticks.
        if (!state.m_128441_("Until")) {
            if (now < state.m_128454_("Next") || dog.actionTicks > 0
                    || dog.activity() != activity.IDLE && dog.activity() != activity.FOLLOW
                    && dog.activity() != activity.SLEEP && dog.activity() != activity.WATCH
                    || !dog.m_20096_() || obsession.watched(dog)) return false;
            BlockPos bed = bedtime.nearby(dog);
            Vec3 place = bed == null ? null : bedtime.surface(dog, bed);
            if (place == null) place = dog.m_20182_();
            if (!level.m_45756_(dog, dog.m_20191_().m_82383_(place.m_82546_(dog.m_20182_()))
                    .m_82386_(0, 0.002, 0).m_82363_(0, 0.1, 0))) return false;
            state.m_128347_("X", place.f_82479_);
            state.m_128347_("Y", place.f_82480_);
            state.m_128347_("Z", place.f_82481_);
            if (bed != null) state.m_128356_("Bed", bed.m_121878_());
            else state.m_128473_("Bed");
            state.m_128356_("Until", now + 800);
            state.m_128356_("Revision", dog.actionRevision);
            state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            state.m_128405_("Approach", 0);
            state.m_128473_("Seated");
        }
        // Once a second, a scene without a bed looks again. A bed it finds replaces the spot and
        // restarts the approach with a fresh 800 ticks.
        if (now % 20 == 0 && !state.m_128441_("Bed")) {
            BlockPos bed = bedtime.nearby(dog);
            Vec3 mattress = bed == null ? null : bedtime.surface(dog, bed);
            if (mattress != null) {
                state.m_128356_("Bed", bed.m_121878_());
                state.m_128347_("X", mattress.f_82479_);
                state.m_128347_("Y", mattress.f_82480_);
                state.m_128347_("Z", mattress.f_82481_);
                state.m_128405_("Approach", 0);
                state.m_128473_("Seated");
                state.m_128356_("Until", now + 800);
                dog.quietRest(false);
            }
        }
        if (now >= state.m_128454_("Until") || !valid(dog, state)) {
            cancel(dog);
            return false;
        }
        Vec3 place = new Vec3(state.m_128459_("X"), state.m_128459_("Y"), state.m_128459_("Z"));
        if (!state.m_128471_("Seated")) {
            // To count as arrived, on a bed bedtime.onSurface decides. Elsewhere the dog must be
            // within 0.3 blocks horizontally and 0.15 vertically. More than 200 approach ticks
            // cancels the scene.
            if (state.m_128441_("Bed")
                    ? !bedtime.onSurface(dog, place)
                    : dog.m_20182_().m_82546_(place).m_165925_() > 0.09
                            || Math.abs(dog.m_20186_() - place.f_82480_) > 0.15) {
                int age = state.m_128451_("Approach") + 1;
                state.m_128405_("Approach", age);
                if (age > 200) {
                    cancel(dog);
                    return false;
                }
                dog.activity(activity.FOLLOW, 0);
                bedtime.approach(dog, place, age);
                return true;
            }
            // The dog sits only once grounded. The yaw points away from the owner: a dog south of
            // its owner gets away = (0, 0, 1) and yaw 0. Sitting resets Until to 500 ticks ahead.
            if (!dog.m_20096_()) return true;
            Vec3 away = dog.m_20182_().m_82546_(owner.m_20182_());
            state.m_128350_("Yaw", (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)));
            state.m_128350_("Head", state.m_128457_("Yaw"));
            state.m_128379_("Seated", true);
            state.m_128356_("Until", now + 500);
        }
        dog.quietRest(true);
        dog.activity(activity.STAY, 0);
        dog.expression(1);
        settle(dog);
        return true;
    }

    /**
     * Called while seated. It cancels on drift beyond 0.6 blocks horizontally or 0.25 vertically,
     * or when any scene check fails. Otherwise it stops navigation and horizontal motion and
     * applies the stored yaw and head.
     */
    public static void settle(companion dog) {
        if (!dog.quietRest()) return;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        if (!safe(dog) || !valid(dog, state) || dog.activity() != activity.STAY
                || chronology.day(((ServerLevel) dog.m_9236_()).m_7654_().m_129783_().m_46468_()) != state.m_128454_("Day")
                || dog.m_9236_().m_46467_() >= state.m_128454_("Until")) {
            cancel(dog);
            return;
        }
        Vec3 place = new Vec3(state.m_128459_("X"), state.m_128459_("Y"), state.m_128459_("Z"));
        if (dog.m_20182_().m_82546_(place).m_165925_() > 0.36
                || Math.abs(dog.m_20186_() - place.f_82480_) > 0.25) {
            cancel(dog);
            return;
        }
        // Picks the nearest living player within 24 blocks who is not a spectator and is in sight.
        ServerPlayer observer = ((ServerLevel) dog.m_9236_()).m_6907_().stream()
                .filter(candidate -> candidate.m_6084_() && !candidate.m_5833_()
                        && dog.m_20280_(candidate) < 24 * 24 && dog.m_142582_(candidate))
                .min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
        float yaw = state.m_128457_("Yaw");
        float head = state.m_128457_("Head");
        CompoundTag conversation = dog.getPersistentData().m_128469_(CONVERSATION);
        long turnAge = dog.m_9236_().m_46467_() - conversation.m_128454_("Started");
        // During a spin, body and head turn together from the yaw saved by hear. On the final tick
        // the result is stored so the new facing sticks.
        boolean turning = conversation.m_128441_("Started") && turnAge >= 0 && turnAge <= SPIN_TICKS;
        if (turning) {
            yaw = conversation.m_128457_("Yaw") + spin(turnAge);
            head = yaw;
            if (turnAge == SPIN_TICKS) {
                state.m_128350_("Yaw", yaw);
                state.m_128350_("Head", yaw);
            }
        } else if (observer != null && dog.m_20280_(observer) > 25) {
            Vec3 toward = observer.m_20182_().m_82546_(dog.m_20182_());
            float look = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
            float target = yaw + Mth.m_14036_(Mth.m_14177_(look - yaw), -65.0F, 65.0F);
            head = Mth.m_14148_(head, target, 3.0F);
            state.m_128350_("Head", head);
        }
        dog.m_21573_().m_26573_();
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0);
        // Looks at a point 4 blocks out along the head yaw.
        dog.m_21563_().m_24950_(dog.m_20185_() - Math.sin(Math.toRadians(head)) * 4, dog.m_20188_(),
                dog.m_20189_() + Math.cos(Math.toRadians(head)) * 4, 0, 0);
        dog.m_20334_(0, dog.m_20184_().f_82480_, 0);
        dog.m_146922_(yaw);
        dog.f_20883_ = yaw;
        dog.m_5616_(head);
        dog.m_146926_(0);
    }

    /**
     * Navigation is stopped only if the scene still holds the current action revision and no scene
     * pose is set, so a newer action's path survives. Next is set only when a scene was running.
     */
    public static void cancel(companion dog) {
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        if (state.m_128441_("Until")) {
            if (state.m_128454_("Revision") == dog.actionRevision && dog.scenePose() == 0) dog.m_21573_().m_26573_();
            state.m_128473_("Until");
            state.m_128473_("Seated");
            state.m_128356_("Next", dog.m_9236_().m_46467_() + 1_600);
        }
        if (dog.quietRest() && dog.activity() == activity.STAY && dog.scenePose() == 0) dog.activity(activity.IDLE, 0);
        dog.quietRest(false);
    }

    /**
     * An expired or superseded scene reads as inactive even before cancel clears it.
     */
    public static boolean active(companion dog) {
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        return state.m_128441_("Until") && dog.m_9236_().m_46467_() < state.m_128454_("Until")
                && state.m_128454_("Revision") == dog.actionRevision;
    }

    private static boolean safe(companion dog) {
        return dog.m_6084_() && dog.m_21824_() && !dog.isImpostor() && dog.phase() >= 2 && !dog.monster()
                && dog.scenePose() == 0 && dog.funnyTick() == 0 && !dog.working() && dog.f_20916_ == 0
                && !dog.m_21525_() && !dog.m_21827_() && !dog.m_20159_() && !dog.m_20160_()
                && !dog.m_21523_() && !dog.m_20072_() && !dog.m_20077_() && !dog.m_6060_()
                && dog.m_5448_() == null && !ritual.owns(dog) && !liberation.controls(dog)
                && !director.controls(dog) && !obsession.reacting(dog);
    }

    /**
     * A bed scene also needs its chunk loaded and the bed surface within 1e-3 (squared) of the
     * stored spot. A seated bed scene further needs slumber.supported.
     */
    private static boolean valid(companion dog, CompoundTag state) {
        if (state.m_128454_("Revision") != dog.actionRevision
                || !state.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString())) return false;
        if (state.m_128441_("Bed")) {
            BlockPos pos = BlockPos.m_122022_(state.m_128454_("Bed"));
            if (!dog.m_9236_().m_46805_(pos)) return false;
            Vec3 surface = bedtime.surface(dog, pos);
            if (surface == null || surface.m_82557_(new Vec3(state.m_128459_("X"),
                    state.m_128459_("Y"), state.m_128459_("Z"))) > 1e-3) return false;
            if (state.m_128471_("Seated") && !slumber.supported(dog)) return false;
        }
        return true;
    }
}
