/*
 * Guides a cat (tom) to press against a companion dog's side. available checks both are fit and
 * friends. begin saves the dog's body yaw and the cat's starting side into the cat's persistent
 * data, and align keeps that yaw current until the hug starts. Each tick approach picks a step: to
 * a shoulder point beside the dog when its face is not ordinary, otherwise up to the dog,
 * sidestepping other living bodies. walkTo is the single gate that checks a step is clear and
 * supported before driving the move control; touching, facing and turn then hold the cat in place
 * and turned.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class nuzzling {
    /**
     * Contact distance for touching, compared squared (0.98² ≈ 0.96).
     */
    private static final double REACH = 0.98D;
    /**
     * Minimum centre distance that finishApproach aims for.
     */
    private static final double APPROACH = 0.9D;
    private nuzzling() { }

    public static boolean available(tom cat, companion dog) {
        // Impostor dogs skip the friendship check.
        return cat.m_6084_() && dog.m_6084_() && !cat.m_6162_() && !dog.m_6162_()
                && (dog.isImpostor() || friendship.companions(cat, dog)) && !dog.monster()
                && !dog.working() && dog.scenePose() == 0 && dog.funnyTick() == 0
                && !cat.m_20159_() && !cat.m_20160_() && !cat.m_21523_()
                && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_()
                && !cat.m_20072_() && !cat.m_20077_() && !dog.m_20072_() && !dog.m_20077_()
                && dog.m_5448_() == null && !ritual.owns(dog);
    }

    public static boolean touching(tom cat, companion dog) {
        if (!cat.m_20096_() || !dog.m_20096_()
                || Math.abs(cat.m_20186_() - dog.m_20186_()) > 0.2D
                || cat.m_20280_(dog) > REACH * REACH || !cat.m_142582_(dog)) return false;
        // With an ordinary face nearness is enough; otherwise the cat must be within 0.1 of the
        // shoulder point (0.01 is that distance squared).
        return dog.ordinaryFace() || cat.m_20182_().m_82546_(shoulder(cat, dog)).m_165925_() < 0.01D;
    }

    public static void begin(tom cat, companion dog) {
        float yaw = dog.f_20883_;
        // Sideways axis in x/z; the sign of the cat's offset dotted with it picks side -1 or 1, a
        // tie going to 1.
        Vec3 right = new Vec3(Math.cos(Math.toRadians(yaw)), 0D, Math.sin(Math.toRadians(yaw)));
        cat.getPersistentData().m_128350_("HugFacing", yaw);
        cat.getPersistentData().m_128405_("HugSide", cat.m_20182_().m_82546_(dog.m_20182_()).m_82526_(right) < 0.0D ? -1 : 1);
        cat.hugSide(cat.getPersistentData().m_128451_("HugSide"));
    }

    public static void align(tom cat, companion dog) {
        // Refreshes HugFacing only while hugTick is 0 and the face is not ordinary.
        if (cat.hugTick() != 0 || dog.ordinaryFace()) return;
        cat.getPersistentData().m_128350_("HugFacing", dog.f_20883_);
    }

    private static Vec3 shoulder(tom cat, companion dog) {
        double yaw = Math.toRadians(cat.getPersistentData().m_128457_("HugFacing"));
        // Half the summed widths, stretched by 1 / max(|cos|, |sin|) so square boxes clear
        // diagonally, plus 0.045; e.g. widths 0.6 and 0.6 at 45° give 0.6 / 0.707 + 0.045 ≈ 0.894.
        double gap = (cat.m_20205_() + dog.m_20205_()) * 0.5D
                / Math.max(Math.abs(Math.cos(yaw)), Math.abs(Math.sin(yaw))) + 0.045D;
        double side = cat.hugSide() * gap;
        return dog.m_20182_().m_82520_(Math.cos(yaw) * side, 0D, Math.sin(yaw) * side);
    }

    public static boolean facing(tom cat, companion dog) {
        float desired = yaw(cat, dog);
        // Both body and head yaw must be within 20 degrees of the wanted yaw after wrapping.
        return Math.abs(Mth.m_14177_(cat.f_20883_ - desired)) <= 20F
                && Math.abs(Mth.m_14177_(cat.f_20885_ - desired)) <= 20F;
    }

    public static void turn(tom cat, companion dog) {
        // While touching in hug mode, snaps the cat onto the shoulder point and zeroes horizontal
        // velocity so it does not drift.
        if (!dog.ordinaryFace() && touching(cat, dog)) {
            Vec3 beside = shoulder(cat, dog);
            cat.m_6034_(beside.f_82479_, cat.m_20186_(), beside.f_82481_);
            cat.m_20334_(0D, cat.m_20184_().f_82480_, 0D);
        }
        if (dog.ordinaryFace()) {
            cat.m_21563_().m_24960_(dog, 12F, 10F);
        } else {
            double yaw = Math.toRadians(yaw(cat, dog));
            // Looks at a point 4 blocks ahead along the hug yaw, using -sin for x and +cos for z
            // as forward.
            cat.m_21563_().m_24950_(cat.m_20185_() - Math.sin(yaw) * 4D, cat.m_20188_(), cat.m_20189_() + Math.cos(yaw) * 4D, 12F, 10F);
        }
        // Turns at most 10 degrees per call, for both rotation and body yaw.
        float desired = Mth.m_14148_(cat.m_146908_(), yaw(cat, dog), 10F);
        cat.m_146922_(desired);
        cat.f_20883_ = Mth.m_14148_(cat.f_20883_, desired, 10F);
    }

    public static void stop(tom cat) {
        cat.m_21573_().m_26573_();
        // Aims the move control at the cat's own position with speed 0 to halt it.
        cat.m_21566_().m_6849_(cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), 0D);
    }

    public static void approach(tom cat, companion dog, int tick) {
        if (!dog.ordinaryFace()) {
            Vec3 target = shoulder(cat, dog);
            // 3.0625 is 1.75 squared: within 1.75 blocks the cat steps straight at the target.
            if (cat.m_20238_(target) < 3.0625D && walkTo(cat, dog, target)) return;
            if (goAroundSomeone(cat, dog)) return;
            // Repaths on ticks 1, 11, 21 and so on rather than every tick.
            if (tick % 10 == 1) cat.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.05D);
            // If navigation reports done on a 40-tick boundary without arrival, the cat swaps
            // sides and tries a sidestep.
            if (tick % 40 == 0 && cat.m_21573_().m_26571_()) {
                cat.getPersistentData().m_128405_("HugSide", -cat.getPersistentData().m_128451_("HugSide"));
                cat.hugSide(cat.getPersistentData().m_128451_("HugSide"));
                stepAround(cat, dog);
            }
            return;
        }
        // Ordinary face: close the last gap, else sidestep, else avoid bodies, else path to the
        // dog.
        if (finishApproach(cat, dog)) return;
        if (stepAround(cat, dog)) return;
        if (goAroundSomeone(cat, dog)) return;
        if (tick % 10 == 1) cat.m_21573_().m_5624_(dog, 1.05D);
    }

    private static boolean goAroundSomeone(tom cat, companion dog) {
        if (!cat.m_20096_()) return false;
        // Horizontal direction to the dog; near-zero length means they overlap and nothing is
        // tried.
        Vec3 direction = dog.m_20182_().m_82546_(cat.m_20182_()).m_82542_(1D, 0D, 1D);
        if (direction.m_82556_() < 0.0001D) return false;
        // Only sidestep when another living body stands in the way toward the dog.
        AABB path = cat.m_20191_().m_82369_(direction.m_82541_().m_82490_(Math.min(1.5D, direction.m_82553_())));
        if (cat.m_9236_().m_6443_(LivingEntity.class, path, entity ->
                entity != cat && entity != dog && entity.m_6084_() && !entity.m_5833_()).isEmpty()) return false;
        Vec3 forward = direction.m_82541_().m_82490_(0.5D);
        // Perpendicular offset of 0.8; tries forward-diagonal on each side, then pure sidesteps,
        // taking the first that walkTo accepts.
        Vec3 side = new Vec3(-direction.f_82481_, 0D, direction.f_82479_).m_82541_().m_82490_(0.8D);
        return walkTo(cat, dog, cat.m_20182_().m_82549_(side).m_82549_(forward))
                || walkTo(cat, dog, cat.m_20182_().m_82546_(side).m_82549_(forward))
                || walkTo(cat, dog, cat.m_20182_().m_82549_(side))
                || walkTo(cat, dog, cat.m_20182_().m_82546_(side));
    }

    private static boolean finishApproach(tom cat, companion dog) {
        if (!cat.m_20096_() || !dog.m_20096_() || !cat.m_142582_(dog)
                || Math.abs(cat.m_20186_() - dog.m_20186_()) > 0.1D
                || cat.m_20280_(dog) > 3.0625D) return false;
        Vec3 away = cat.m_20182_().m_82546_(dog.m_20182_()).m_82542_(1D, 0D, 1D).m_82541_();
        // Same diagonal stretch as shoulder with a 0.03 margin; the target sits at least APPROACH
        // from the dog along the current bearing.
        double gap = (cat.m_20205_() + dog.m_20205_()) * 0.5D
                / Math.max(Math.abs(away.f_82479_), Math.abs(away.f_82481_)) + 0.03D;
        Vec3 target = dog.m_20182_().m_82549_(away.m_82490_(Math.max(APPROACH, gap)));
        return walkTo(cat, dog, target);
    }

    private static boolean stepAround(tom cat, companion dog) {
        if (!cat.m_20096_() || !dog.m_20096_() || Math.abs(cat.m_20186_() - dog.m_20186_()) > 0.1D
                || cat.m_20280_(dog) > 3.0625D || !cat.m_142582_(dog)) return false;
        Vec3 away = cat.m_20182_().m_82546_(dog.m_20182_()).m_82542_(1D, 0D, 1D).m_82541_();
        Vec3 side = new Vec3(-away.f_82481_, 0D, away.f_82479_).m_82490_(0.8D);
        return walkTo(cat, dog, cat.m_20182_().m_82549_(side))
                || walkTo(cat, dog, cat.m_20182_().m_82546_(side));
    }

    private static boolean walkTo(tom cat, companion dog, Vec3 target) {
        Vec3 path = target.m_82546_(cat.m_20182_());
        // Box lifted 0.01 so resting on the floor is not a collision, then stretched over the
        // whole step.
        AABB route = cat.m_20191_().m_82386_(0D, 0.01D, 0D).m_82369_(path);
        Level level = cat.m_9236_();
        if (!level.m_6857_().m_61935_(route) || !level.m_45756_(cat, route)) return false;
        // Refuse the step when another living body would overlap the moved box more
        // than it does now; the slightly widened box reacts just before contact.
        for (LivingEntity blocker : level.m_6443_(LivingEntity.class, route, entity ->
                entity != cat && entity != dog && entity.m_6084_() && !entity.m_5833_())) {
            AABB body = blocker.m_20191_().m_82377_(0.025D, 0D, 0.025D);
            double startingCollision = overlap(cat.m_20191_(), body);
            for (double frame : new double[]{0.25D, 0.5D, 0.75D, 1D}) {
                double collision = overlap(cat.m_20191_().m_82383_(path.m_82490_(frame)), body);
                // Sampled at four points along the step; allows at most 80 % of the present
                // overlap, or 1e-5 when not touching, so a cat already pressed into someone can
                // still back away.
                if (collision > Math.max(1.0E-5D, startingCollision * 0.8D)) return false;
            }
        }
        // Every block under the swept box must be loaded, sturdy on top and free of fluid above.
        int floor = Mth.m_14107_(cat.m_20186_()) - 1;
        for (BlockPos ground : BlockPos.m_121940_(BlockPos.m_274561_(route.f_82288_, floor, route.f_82290_),
                BlockPos.m_274561_(route.f_82291_, floor, route.f_82293_))) {
            if (!level.m_46805_(ground) || !level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
                    || !level.m_6425_(ground.m_7494_()).m_76178_()) return false;
        }
        // Stops pathfinding so the move control alone drives the step at speed 0.65.
        cat.m_21573_().m_26573_();
        cat.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, 0.65D);
        return true;
    }

    private static double overlap(AABB first, AABB second) {
        // Intersection volume; zero when any axis has no overlap.
        return Math.max(0D, Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_))
                * Math.max(0D, Math.min(first.f_82292_, second.f_82292_) - Math.max(first.f_82289_, second.f_82289_))
                * Math.max(0D, Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_));
    }

    private static float yaw(tom cat, companion dog) {
        if (!dog.ordinaryFace()) {
            // In hug mode the saved dog yaw is used instead of facing the dog.
            return cat.getPersistentData().m_128457_("HugFacing");
        }
        // Yaw for Tom to look straight at the dog.
        return (float)Math.toDegrees(Math.atan2(cat.m_20185_() - dog.m_20185_(), dog.m_20189_() - cat.m_20189_()));
    }
}
