/*
 * Lets a performer of kind 1 hold the companion during its inspect clip and later set it down on
 * dry, solid, unobstructed ground. hold mounts the dog and records once the block it stood on
 * (GROUND) and its holder (HOLD); recover checks that the hold is still valid, and beginRelease
 * turns it into a tracked drop (RELEASE) that tickRelease follows until landing. release is the
 * fallback for every failed check: it dismounts the dog and places it near GROUND, or only clears
 * the tags. catReleaseState mirrors the drop's age, landing age and cat id on the dog.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class inspection {
    private static final String GROUND = "CatInspectionGround";
    private static final String HOLD = "CatInspectionHold";
    private static final String RELEASE = "CatRelease";
    /**
     * Pose 8 marks a held dog and RELEASING a dropping one; both hold and drop end once the pose
     * is anything else.
     */
    public static final int RELEASING = 9;
    public static final int RELEASE_BLEND_TICKS = 12;
    /**
     * A drop that has not touched ground after 40 ticks is abandoned; after landing the pose lasts
     * 25 more ticks.
     */
    private static final int MAX_FALL_TICKS = 40;
    private static final int LANDING_TICKS = 25;
    /**
     * The dog is lowered by this much when set down, and the floor search starts from that height.
     */
    public static final double FOOT_OFFSET = -0.185;
    /**
     * Point on the dog that passengerOffset subtracts, so this point rather than the dog's origin
     * follows the grasp point.
     */
    static final Vec3 NECK_SURFACE = new Vec3(0.21875, 0.18658877146747344,
            -0.1639397955432471);

    private inspection() {}

    /**
     * The grasp sample for this tick is scaled by 1.2 and turned by the given yaw, the neck point
     * turned by the dog's yaw from passengerYaw is subtracted, and the result is lowered by 0.95.
     */
    public static Vec3 passengerOffset(float yaw, float tick) {
        return grasp.sample(tick)
                .m_82490_(1.2F)
                .m_82524_((float) Math.toRadians(180 - yaw))
                .m_82546_(NECK_SURFACE.m_82524_(
                        (float) Math.toRadians(180 - passengerYaw(yaw, tick))))
                .m_82520_(0, -0.95, 0);
    }

    /**
     * Adds the angle of the grasp sample's horizontal offset, atan2 of -x and z, so the dog turns
     * with the hand as it moves around.
     */
    public static float passengerYaw(float yaw, float tick) {
        Vec3 palm = grasp.sample(tick);
        return yaw + (float) Math.toDegrees(Math.atan2(-palm.f_82479_, palm.f_82481_));
    }

    /**
     * Returns early during a drop so a new pickup cannot overwrite it. The position is read before
     * mounting because mounting moves the dog, and GROUND and HOLD are written only when absent,
     * so repeated calls keep the first spot and holder.
     */
    static void hold(performer cat, companion dog) {
        if (releasing(dog)) return;
        net.minecraft.core.BlockPos previous = dog.m_20183_();
        if (dog.m_20202_() != cat && !dog.m_7998_(cat, true)) return;
        if (!dog.getPersistentData().m_128441_(GROUND)) {
            dog.getPersistentData().m_128356_(GROUND, previous.m_121878_());
        }
        if (!dog.getPersistentData().m_128441_(HOLD)) {
            CompoundTag hold = new CompoundTag();
            hold.m_128362_("Cat", cat.m_20148_());
            hold.m_128359_("Dimension", dog.m_9236_().m_46472_().m_135782_().toString());
            hold.m_128356_("ActionRevision", dog.actionRevision);
            dog.getPersistentData().m_128365_(HOLD, hold);
        }
        dog.m_21573_().m_26573_();
        dog.m_6710_(null);
        dog.scenePose(climax.CAPTIVE);
        dog.activity(activity.IDLE, 0);
        dog.f_19789_ = 0.0F;
    }

    /**
     * A running drop is advanced instead. Otherwise, once GROUND marks a hold, the dog is released
     * unless it rides a kind-1 performer that passes m_6084_, plays inspect and keeps pose 8; a
     * non-empty HOLD must also match holder id, dimension and actionRevision, while an empty one
     * skips those checks.
     */
    public static void recover(companion dog) {
        if (dog.getPersistentData().m_128441_(RELEASE)) {
            tickRelease(dog);
            return;
        }
        if (!dog.getPersistentData().m_128441_(GROUND)) return;
        CompoundTag hold = dog.getPersistentData().m_128469_(HOLD);
        if (!(dog.m_20202_() instanceof performer cat) || !cat.m_6084_()
                || cat.kind() != performer.MUTANT_CAT
                || !cat.clip().equals("inspect")
                || dog.scenePose() != climax.CAPTIVE
                || (!hold.m_128456_() && (!hold.m_128403_("Cat")
                || !hold.m_128342_("Cat").equals(cat.m_20148_())
                || !hold.m_128461_("Dimension").equals(
                dog.m_9236_().m_46472_().m_135782_().toString())
                || hold.m_128454_("ActionRevision") != dog.actionRevision))) {
            release(dog);
        }
    }

    /**
     * finishRelease sets the age to -1, which means no drop.
     */
    public static boolean releasing(companion dog) {
        return dog != null && dog.catReleaseAge() >= 0;
    }

    /**
     * Returns true once a drop runs, including one already running. An invalid hold, m_20068_ or
     * f_19794_ set, or no floor found all fall back to release and return false.
     */
    static boolean beginRelease(performer cat, companion dog) {
        if (dog == null || cat == null || !(dog.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (releasing(dog)) return true;
        if (dog.m_20202_() != cat || cat.kind() != performer.MUTANT_CAT
                || !dog.getPersistentData().m_128441_(GROUND)
                || dog.m_20068_() || dog.f_19794_) {
            release(dog);
            return false;
        }
        Vec3 start = dog.m_20182_().m_82520_(0, FOOT_OFFSET, 0);
        net.minecraft.core.BlockPos floor = null;
        // Searches from the block holding the lowered start down to three below, skipping a
        // candidate less than 0.05 under start since there would be no fall: start y 64.03 skips
        // 64 and tests 63, a drop of 1.03.
        for (int down = 0; down <= 3; down++) {
            net.minecraft.core.BlockPos candidate =
                    net.minecraft.core.BlockPos.m_274446_(start).m_6625_(down);
            if (start.f_82480_ - candidate.m_123342_() < 0.05) continue;
            if (!drySupport(level, candidate)) continue;
            Vec3 feet = new Vec3(start.f_82479_, candidate.m_123342_(), start.f_82481_);
            if (clearFall(level, dog, start, feet)) {
                floor = candidate;
                break;
            }
        }
        if (floor == null) {
            release(dog);
            return false;
        }
        // Keeps what tickRelease must recheck: holder, dimension, floor, a snapshot of the block
        // under the floor, and the X and Z the dog must land near.
        CompoundTag drop = new CompoundTag();
        drop.m_128362_("Cat", cat.m_20148_());
        drop.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        drop.m_128356_("Floor", floor.m_121878_());
        drop.m_128365_("Support", NbtUtils.m_129202_(level.m_8055_(floor.m_7495_())));
        drop.m_128347_("X", start.f_82479_);
        drop.m_128347_("Z", start.f_82481_);
        drop.m_128405_("Age", 0);
        drop.m_128405_("LandedAge", -1);
        drop.m_128356_("ActionRevision", dog.actionRevision);
        dog.getPersistentData().m_128365_(RELEASE, drop);
        // Dismounts before placing the dog at start, and zeroes its velocity so the fall begins
        // from rest.
        dog.m_8127_();
        dog.m_146884_(start);
        dog.m_6853_(false);
        dog.scenePose(RELEASING);
        dog.catReleaseState(0, -1, cat.m_19879_());
        dog.m_21573_().m_26573_();
        dog.m_20256_(Vec3.f_82478_);
        dog.f_19789_ = 0.0F;
        return true;
    }

    /**
     * A changed pose, a remount or a new actionRevision, or a changed holder, dimension, floor or
     * block under the floor, abandons the drop through release.
     */
    private static void tickRelease(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag drop = dog.getPersistentData().m_128469_(RELEASE);
        boolean ownPose = dog.scenePose() == RELEASING;
        if (!ownPose || dog.m_20159_()
                || dog.actionRevision != drop.m_128454_("ActionRevision")) {
            release(dog);
            return;
        }
        net.minecraft.world.entity.Entity actor = drop.m_128403_("Cat")
                ? level.m_8791_(drop.m_128342_("Cat")) : null;
        net.minecraft.core.BlockPos floor = net.minecraft.core.BlockPos.m_122022_(
                drop.m_128454_("Floor"));
        if (!drop.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                || !(actor instanceof performer cat) || !cat.m_6084_()
                || cat.kind() != performer.MUTANT_CAT || !drySupport(level, floor)
                || !NbtUtils.m_129202_(level.m_8055_(floor.m_7495_()))
                .equals(drop.m_128469_("Support"))) {
            release(dog);
            return;
        }
        int age = drop.m_128451_("Age") + 1;
        int landed = drop.m_128451_("LandedAge");
        // Landing is taken on the first grounded tick only within 0.15 of floor height and 0.75 of
        // the start X and Z; landing elsewhere releases. A landing at Age 12 finishes at Age 37.
        if (landed < 0 && dog.m_20096_()) {
            if (Math.abs(dog.m_20186_() - floor.m_123342_()) > 0.15
                    || Math.abs(dog.m_20185_() - drop.m_128459_("X")) > 0.75
                    || Math.abs(dog.m_20189_() - drop.m_128459_("Z")) > 0.75) {
                release(dog);
                return;
            }
            landed = age;
        }
        if (landed < 0 && age >= MAX_FALL_TICKS) {
            release(dog);
            return;
        }
        dog.m_21573_().m_26573_();
        dog.f_19789_ = 0.0F;
        drop.m_128405_("Age", age);
        drop.m_128405_("LandedAge", landed);
        dog.catReleaseState(age, landed, actor.m_19879_());
        if (landed >= 0 && age - landed >= LANDING_TICKS) {
            finishRelease(dog);
            dog.scenePose(0);
            dog.activity(activity.UPRIGHT, 40);
        }
    }

    /**
     * Usable when both blocks pass m_46805_, the feet pass the m_6857_ bounds check, the block
     * below has a sturdy top face, and neither block holds fluid.
     */
    private static boolean drySupport(ServerLevel level, net.minecraft.core.BlockPos feet) {
        return level.m_46805_(feet)
                && level.m_46805_(feet.m_7495_())
                && level.m_6857_().m_61937_(feet)
                && level.m_8055_(feet.m_7495_()).m_60783_(
                level, feet.m_7495_(), net.minecraft.core.Direction.UP)
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7495_()).m_76178_();
    }

    /**
     * Box as wide as the dog, centred on start, from floor height to 1.72 above start; each block
     * it touches must pass m_46805_ and hold no fluid, then the box must pass the collision test.
     */
    private static boolean clearFall(ServerLevel level, companion dog, Vec3 start, Vec3 feet) {
        double half = dog.m_20205_() / 2;
        net.minecraft.world.phys.AABB path = new net.minecraft.world.phys.AABB(
                start.f_82479_ - half, feet.f_82480_, start.f_82481_ - half,
                start.f_82479_ + half, start.f_82480_ + 1.72, start.f_82481_ + half);
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                net.minecraft.core.BlockPos.m_274561_(path.f_82288_, path.f_82289_, path.f_82290_),
                net.minecraft.core.BlockPos.m_274561_(path.f_82291_, path.f_82292_, path.f_82293_))) {
            if (level.m_46805_(p) && level.m_6425_(p).m_76178_()) continue;
            return false;
        }
        return level.m_45756_(dog, path);
    }

    /**
     * Shared cleanup for hold and drop: resets the mirrored release state and removes all three
     * tags.
     */
    private static void finishRelease(companion dog) {
        dog.f_19789_ = 0.0F;
        dog.catReleaseState(-1, -1, -1);
        dog.getPersistentData().m_128473_(RELEASE);
        dog.getPersistentData().m_128473_(GROUND);
        dog.getPersistentData().m_128473_(HOLD);
    }

    /**
     * Stale holds and drops, drops from another dimension or without GROUND, and drops whose pose
     * was taken over are only cleaned up; otherwise the dog is dismounted and, unless a drop
     * already rests on good ground, moved near GROUND.
     */
    static void release(companion dog) {
        if (dog == null) return;
        CompoundTag drop = dog.getPersistentData().m_128469_(RELEASE);
        boolean dropping = !drop.m_128456_();
        CompoundTag hold = dog.getPersistentData().m_128469_(HOLD);
        if (!dropping && !hold.m_128456_()) {
            boolean sameWorld = hold.m_128461_("Dimension")
                    .equals(dog.m_9236_().m_46472_().m_135782_().toString());
            boolean ownMount = dog.m_20159_() && hold.m_128403_("Cat")
                    && hold.m_128342_("Cat").equals(dog.m_20202_().m_20148_());
            // The hold is stale when recorded in another dimension, when the dog rides a different
            // mount, or when pose 8 was replaced; still on its own cat, it is dismounted with
            // position and motion kept rather than moved.
            if (!sameWorld || (dog.m_20159_() && !ownMount)
                    || dog.scenePose() != climax.CAPTIVE) {
                if (ownMount) {
                    Vec3 position = dog.m_20182_();
                    Vec3 motion = dog.m_20184_();
                    dog.m_8127_();
                    dog.m_146884_(position);
                    dog.m_20256_(motion);
                }
                if (dog.scenePose() == climax.CAPTIVE) {
                    dog.scenePose(0);
                }
                finishRelease(dog);
                return;
            }
        }
        if (dropping && !drop.m_128461_("Dimension")
                .equals(dog.m_9236_().m_46472_().m_135782_().toString())) {
            if (dog.scenePose() == RELEASING && !dog.m_20159_()) {
                dog.scenePose(0);
            }
            finishRelease(dog);
            return;
        }
        if (!dog.getPersistentData().m_128441_(GROUND)) {
            if (dropping) {
                if (dog.scenePose() == RELEASING && !dog.m_20159_()) {
                    dog.scenePose(0);
                }
                finishRelease(dog);
            }
            return;
        }
        // Pose changed or the dog remounted during the drop, so only the tags are cleared and its
        // pose is left alone.
        if (dropping && (dog.scenePose() != RELEASING || dog.m_20159_())) {
            finishRelease(dog);
            return;
        }
        net.minecraft.core.BlockPos ground = net.minecraft.core.BlockPos.m_122022_(
                dog.getPersistentData().m_128454_(GROUND));
        dog.m_8127_();
        dog.scenePose(0);
        dog.f_19789_ = 0.0F;
        dog.m_20256_(Vec3.f_82478_);
        // Candidates in order: safePlace near GROUND, GROUND itself if it passes the same checks
        // and a collision test, then safePlace near m_269323_; with none the dog stays where it
        // is. The 0.5 offsets centre it on the block.
        if (dog.m_9236_() instanceof ServerLevel level
                && (!dropping
                || !dog.m_20096_() || !drySupport(level, dog.m_20183_()))) {
            net.minecraft.core.BlockPos safe = recovery.safePlace(level, ground, dog);
            Vec3 original = Vec3.m_82539_(ground);
            if (safe == null && level.m_46805_(ground)
                    && level.m_6857_().m_61937_(ground)
                    && level.m_8055_(ground.m_7495_()).m_60783_(
                    level, ground.m_7495_(), net.minecraft.core.Direction.UP)
                    && level.m_6425_(ground).m_76178_()
                    && level.m_45756_(dog, dog.m_20191_().m_82383_(
                    original.m_82546_(dog.m_20182_())))) {
                safe = ground;
            }
            if (safe == null && dog.m_269323_() != null) {
                safe = recovery.safePlace(level, dog.m_269323_().m_20183_(), dog);
            }
            if (safe != null) {
                dog.m_6021_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
            }
        }
        // A drop clears everything through finishRelease; a hold removes only GROUND and HOLD,
        // since no release state was set.
        if (dropping) {
            finishRelease(dog);
        } else {
            dog.getPersistentData().m_128473_(GROUND);
            dog.getPersistentData().m_128473_(HOLD);
        }
    }
}
