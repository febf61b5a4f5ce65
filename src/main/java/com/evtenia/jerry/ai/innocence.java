/*
 * Runs a staged act in which the companion, once queued by grief or caught by a nearby player,
 * stands upright, walks to that player and pleads, then lets its face return to what it was.
 * Stage, Age and the face to restore live in one compound in the dog's persistent data, so tick
 * must be called every tick to advance the act, and finish is the single exit that clears it. A
 * second part keeps the dog hidden and later brings it back outside its house door once no player
 * sees that spot. act, answer and tearful pick uneasy retorts while litter losses are above zero.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class innocence {
    /**
     * Key of the compound holding Stage, Age and Face; when it is absent Stage reads 0, which
     * every method here treats as no act running.
     */
    private static final String KEY = "PlayingInnocent";
    private static final String HIDDEN = "AwayThatNight";
    /**
     * Stage numbers in the order the act runs; only CAUGHT and later count as performing, so a
     * queued dog is not reported as performing.
     */
    private static final int QUEUED = 1;
    private static final int CAUGHT = 2;
    private static final int WALKING = 3;
    private static final int PLEADING = 4;
    /**
     * Durations in ticks: the caught pose, the longest walk, the wait before a hidden dog may
     * reappear, and the point after which it reappears even while watched.
     */
    private static final int CAUGHT_TICKS = 40;
    private static final int WALK_LIMIT = 200;
    private static final int RETURN_DELAY = 100;
    private static final int RETURN_LIMIT = 400;
    public static final int PLEA_TICKS = 120;

    private innocence() {}

    private static CompoundTag state(companion dog) {
        return dog.getPersistentData().m_128469_(KEY);
    }

    public static boolean performing(companion dog) {
        return state(dog).m_128451_("Stage") >= CAUGHT;
    }

    /**
     * Queues only from idle, so grief during a running act neither restarts it nor loses its saved
     * Face.
     */
    static void afterGrief(companion dog) {
        if (state(dog).m_128451_("Stage") != 0) return;
        CompoundTag state = new CompoundTag();
        state.m_128405_("Stage", QUEUED);
        dog.getPersistentData().m_128365_(KEY, state);
    }

    /**
     * True for a player within 24 blocks (squared distance under 576) when no caught scene is
     * playing yet and the dog was not caught today. The day is stored plus one so a missing
     * CaughtWashing, which reads 0, never matches day 0.
     */
    static boolean catches(companion dog, LivingEntity other) {
        return other instanceof net.minecraft.world.entity.player.Player owner
                && state(dog).m_128451_("Stage") < CAUGHT
                && dog.m_20280_(owner) < 24 * 24
                && obsession.watched(dog)
                && dog.getPersistentData().m_128454_("CaughtWashing")
                != chronology.day(dog.m_9236_().m_46468_()) + 1;
    }

    /**
     * Stamps today's day plus one, matching catches, so a second catch on the same day is refused.
     */
    static void caught(companion dog) {
        dog.getPersistentData().m_128356_("CaughtWashing",
                chronology.day(dog.m_9236_().m_46468_()) + 1);
        start(dog, CAUGHT);
    }

    /**
     * Replaces the whole compound, which resets Age to 0 and saves the current expression as Face
     * for finish to restore.
     */
    private static void start(companion dog, int stage) {
        CompoundTag state = new CompoundTag();
        state.m_128405_("Stage", stage);
        state.m_128405_("Face", dog.expression());
        dog.getPersistentData().m_128365_(KEY, state);
    }

    /**
     * Advances the act one tick and returns true while the act drives the dog this tick; a queued
     * act waits until free is true.
     */
    static boolean tick(companion dog, LivingEntity other, boolean free) {
        int stage = state(dog).m_128451_("Stage");
        // Even with no act running, a watched dog with losses switches expression 3 to 6.
        if (stage == 0 && dog.expression() == 3 && litter.losses(dog) > 0
                && !dog.monster() && obsession.watched(dog)) {
            dog.expression(6);
        }
        if (stage == 0) return false;
        // Becoming a monster or entering another scene pose ends the act for good, restoring the
        // saved face.
        if (dog.monster() || dog.scenePose() != 0) {
            finish(dog);
            return false;
        }
        // When the player fails these checks, is over 40 blocks away, or another animation holds
        // the dog, the act only pauses: Stage and Age are kept and just the plea animation is
        // cleared, so it resumes later.
        if (!(other instanceof net.minecraft.world.entity.player.Player owner)
                || !owner.m_6084_() || owner.m_5803_()
                || owner.m_9236_() != dog.m_9236_()
                || dog.funnyTick() != 0 || dog.hugLookTick() > 0
                || dog.m_20280_(owner) > 40.0 * 40.0) {
            dog.pleaTick(-1);
            return false;
        }
        // A queued act skips CAUGHT and goes straight to WALKING.
        if (stage == QUEUED) {
            if (free) {
                start(dog, WALKING);
                dog.activity(activity.FOLLOW, 0);
                return true;
            }
            return false;
        }
        CompoundTag state = state(dog);
        int age = state.m_128451_("Age") + 1;
        state.m_128405_("Age", age);
        if (stage == CAUGHT) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.UPRIGHT, 2);
            dog.expression(1);
            dog.m_21563_().m_24960_(owner, 25.0F, 20.0F);
            if (age >= CAUGHT_TICKS) next(state, WALKING);
            return true;
        }
        if (stage == WALKING) {
            dog.activity(activity.FOLLOW, 0);
            dog.expression(6);
            dog.m_21563_().m_24960_(owner, 25.0F, 20.0F);
            // 6.25 is 2.5 squared, so walking ends within 2.5 blocks or after 200 ticks. The path
            // is renewed on every tenth tick from Age 1 (1, 11, 21 and so on), not every tick.
            if (dog.m_20280_(owner) <= 6.25 || age >= WALK_LIMIT) {
                dog.m_21573_().m_26573_();
                next(state, PLEADING);
            } else if (age % 10 == 1) {
                dog.m_21573_().m_5624_(owner, 0.8);
            }
            return true;
        }
        dog.m_21573_().m_26573_();
        dog.activity(activity.IDLE, 0);
        // atan2 of (dog x minus player x) and (player z minus dog z) gives the yaw facing the
        // player; the turn is capped at 15 degrees per tick and the body yaw is set to match.
        float heading = (float) Math.toDegrees(Math.atan2(
                dog.m_20185_() - owner.m_20185_(), owner.m_20189_() - dog.m_20189_()));
        dog.m_146922_(Mth.m_14148_(dog.m_146908_(), heading, 15.0F));
        dog.f_20883_ = dog.m_146908_();
        dog.m_21563_().m_24960_(owner, 30.0F, 20.0F);
        // pleaTick and face both take Age, so the animation frame and the expression stay in step
        // until the act ends at 120.
        dog.pleaTick(age);
        dog.expression(face(age));
        if (age >= PLEA_TICKS) finish(dog);
        return true;
    }

    private static void next(CompoundTag state, int stage) {
        state.m_128405_("Stage", stage);
        state.m_128405_("Age", 0);
    }

    /**
     * Restores the saved face only while the dog still shows one of the act's own faces, 6 or 1,
     * so a face set by something else is kept.
     */
    private static void finish(companion dog) {
        CompoundTag state = state(dog);
        dog.pleaTick(-1);
        if (state.m_128441_("Face")
                && (dog.expression() == 6 || dog.expression() == 1)) {
            dog.expression(state.m_128451_("Face"));
        }
        dog.getPersistentData().m_128473_(KEY);
    }

    /**
     * Frame 60 gives 1 and frame 100 gives 6.
     */
    public static int face(int frame) {
        return frame >= 45 && frame < 95 ? 1 : 6;
    }

    /**
     * Gaze for a plea frame, which may be fractional: sideways -1 for 52 to 58, 1 for 58 to 65, -1
     * for 65 to 71, 1 for 76 to 82, else 0; vertically -0.65 for 71 to 76, 0.65 for 82 to 89, and
     * 0.25 before 45 or from 95.
     */
    public static gaze eyes(float frame) {
        float side = frame < 52 ? 0 : frame < 58 ? -1 : frame < 65 ? 1
                : frame < 71 ? -1 : frame < 76 ? 0 : frame < 82 ? 1 : 0;
        float vertical = frame >= 71 && frame < 76 ? -0.65F
                : frame >= 82 && frame < 89 ? 0.65F
                : frame < 45 || frame >= 95 ? 0.25F : 0;
        return new gaze(side, vertical, 0);
    }

    /**
     * Ear weight rises over the first 14 frames and falls over the last 14 before PLEA_TICKS,
     * clamped to 0..1: frame 7 gives 0.5, frame 60 gives 1, frame 113 gives 0.5.
     */
    public static float ears(float frame) {
        return Mth.m_14036_(Math.min(frame / 14.0F,
                (PLEA_TICKS - frame) / 14.0F), 0.0F, 1.0F);
    }

    public static boolean hidden(companion dog) {
        return dog.getPersistentData().m_128471_(HIDDEN);
    }

    /**
     * Ends any running act first and clears ReturnWait so the return delay counts from zero.
     */
    static void hide(companion dog) {
        finish(dog);
        dog.getPersistentData().m_128379_(HIDDEN, true);
        dog.getPersistentData().m_128473_("ReturnWait");
        dog.griefTick(-1);
        dog.m_21573_().m_26573_();
        dog.m_6842_(true);
    }

    static void show(companion dog) {
        dog.getPersistentData().m_128473_(HIDDEN);
        dog.getPersistentData().m_128473_("ReturnWait");
        dog.m_6842_(false);
    }

    /**
     * Returns true while the dog stays hidden, reapplying m_6842_ and stopping movement every
     * tick; off the server, or while m_46461_ is false and not all of the litter is found,
     * ReturnWait does not advance.
     */
    static boolean tickHidden(companion dog) {
        dog.m_6842_(true);
        dog.m_21573_().m_26573_();
        if (!(dog.m_9236_() instanceof ServerLevel level)) return true;
        if (!level.m_46461_() && !litter.allFound(dog)) return true;
        CompoundTag memory = dog.getPersistentData();
        int wait = memory.m_128451_("ReturnWait") + 1;
        memory.m_128405_("ReturnWait", wait);
        // From 100 up to 399 ticks the dog keeps waiting while a player can see just above its
        // return spot; from 400 it returns regardless, and with no spot it appears where it is.
        if (wait < RETURN_DELAY) return true;
        Vec3 spot = outsideDoor(level, dog);
        if (spot != null && wait < RETURN_LIMIT
                && overlooked(level, spot.m_82520_(0, 0.5, 0))) {
            return true;
        }
        if (spot != null) dog.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        show(dog);
        dog.expression(6);
        dog.activity(activity.FOLLOW, 0);
        return false;
    }

    /**
     * Tries spots 2, 3 then 4 blocks from the door along each horizontal direction and returns the
     * first one outside the house bounds that passes m_46805_, has a block below with a sturdy top
     * face and has room for the dog's box; null when there is no house or nothing fits.
     */
    private static Vec3 outsideDoor(ServerLevel level, companion dog) {
        if (!dog.hasHouse()) return null;
        net.minecraft.core.BlockPos door = dog.house.door();
        for (int reach = 2; reach <= 4; reach++) {
            for (net.minecraft.core.Direction side
                    : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                net.minecraft.core.BlockPos feet = door.m_5484_(side, reach);
                Vec3 spot = Vec3.m_82539_(feet);
                if (dog.house.bounds().m_82390_(spot)) continue;
                if (level.m_46805_(feet)
                        && level.m_8055_(feet.m_7495_()).m_60783_(
                        level, feet.m_7495_(), net.minecraft.core.Direction.UP)
                        && level.m_45756_(dog, dog.m_20191_().m_82383_(spot.m_82546_(dog.m_20182_())))) {
                    return spot;
                }
            }
        }
        return null;
    }

    /**
     * A player counts as seeing the spot when within 48 blocks, looking within about 70 degrees of
     * it (dot product above 0.35), and a block ray from the eyes reaches it; fluids do not block
     * the ray.
     */
    private static boolean overlooked(ServerLevel level, Vec3 spot) {
        for (net.minecraft.world.entity.player.Player player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_20238_(spot) > 48 * 48) {
                continue;
            }
            Vec3 eyes = player.m_146892_();
            if (player.m_20154_().m_82526_(spot.m_82546_(eyes).m_82541_()) > 0.35
                    && level.m_45547_(new net.minecraft.world.level.ClipContext(
                    eyes, spot, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player))
                    .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /**
     * With losses, any retort is swapped for one of eight uneasy ones; floorMod keeps negative
     * variations in range, so -3 picks index 5, HOLD_BREATH.
     */
    static retort act(companion dog, retort usual, int variation) {
        if (litter.losses(dog) == 0) return usual;
        retort[] choices = {retort.LOOK_AWAY, retort.WATCH_DOOR, retort.SIDE_EYE,
                retort.STARE_AT_FLOOR, retort.LOOK_BEHIND, retort.HOLD_BREATH,
                retort.BACK_AWAY, retort.SHIVER};
        return choices[Math.floorMod(variation, choices.length)];
    }

    /**
     * Only words containing a listed English or Spanish word as a whole word are answered
     * differently; matches tests the whole string, hence the surrounding .* patterns. Variation 6
     * picks STARE_AT_FLOOR.
     */
    static retort answer(companion dog, retort usual, String words, int variation) {
        if (litter.losses(dog) == 0) return usual;
        String text = order.normalize(words);
        if (!text.matches(".*\\b(blood|sangre|dead|muerto|muertos|killed|"
                + "mataste|asesino|murderer|puppy|puppies|cachorro|cachorros)\\b.*")) {
            return usual;
        }
        retort[] choices = {retort.LOOK_BEHIND, retort.WATCH_DOOR,
                retort.STARE_AT_FLOOR, retort.LOOK_AWAY};
        return choices[Math.floorMod(variation, choices.length)];
    }

    static boolean tearful(companion dog, retort reply) {
        return (reply == retort.LOOK_AWAY || reply == retort.STARE_AT_FLOOR
                || reply == retort.SHIVER) && litter.losses(dog) > 0;
    }
}
