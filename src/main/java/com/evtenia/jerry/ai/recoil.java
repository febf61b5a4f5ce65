/*
 * Runs a short knockback of a performer away from a companion, with its state kept in a tag under
 * KEY inside the caller's fight tag. begin stores both UUIDs, the dog's action revision, the
 * activity and a horizontal unit direction; the caller then calls tick every tick until it returns
 * false. tick uses canContinue to check that both entities still match the stored state, moves the
 * cat during the first MOVING_TICKS ticks with a shrinking speed, and ages the state until
 * DURATION. A step rejected by the ground check or shortened by collision sets Blocked, which
 * stops movement but not the animation.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Short recoil of the cat away from the dog. The motion is distance-bounded
 *  and only taken onto loaded, dry, level ground.*/
public final class recoil {
    public static final String KEY = "Recoil";
    public static final int DURATION = 24;
    private static final int MOVING_TICKS = 8;

    private recoil() {
    }

    static void begin(companion dog, performer cat, CompoundTag fight) {
        CompoundTag state = new CompoundTag();
        // The vertical part is zeroed before normalising so the recoil is horizontal; two entities
        // at the same horizontal spot give a zero vector, which tick later treats as blocked.
        Vec3 away = cat.m_20182_().m_82546_(dog.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        state.m_128362_("Cat", cat.m_20148_());
        state.m_128362_("Dog", dog.m_20148_());
        state.m_128356_("Revision", dog.actionRevision);
        // Stored as an ordinal so ownsDog can tell when any other code has changed the dog's
        // activity.
        state.m_128405_("Activity", activity.ATTACK.ordinal());
        state.m_128347_("X", away.f_82479_);
        state.m_128347_("Z", away.f_82481_);
        fight.m_128365_(KEY, state);
        cat.performance("recoil", 0);
        dog.activity(activity.ATTACK, 26);
    }

    static boolean tick(ServerLevel level, companion dog, performer cat, CompoundTag fight) {
        CompoundTag state = fight.m_128469_(KEY);
        if (!canContinue(dog, cat, fight)) {
            // Interrupted is set only when the ownership checks fail, not when the recoil simply
            // runs out.
            state.m_128379_("Interrupted", true);
            return false;
        }
        int age = state.m_128451_("Age");
        if (age >= DURATION) {
            return false;
        }
        // Both entities have their own movement halted every tick, so only the scripted step moves
        // the cat.
        cat.m_21573_().m_26573_();
        cat.m_21566_().m_6849_(cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), 0.0);
        dog.m_21573_().m_26573_();
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0.0);
        cat.performance("recoil", age);
        // The stage flips from ATTACK to WATCH at age 8, and the stored ordinal is updated the
        // same tick so ownsDog still matches on the next call.
        activity stage = age < MOVING_TICKS ? activity.ATTACK : activity.WATCH;
        dog.activity(stage, 26);
        state.m_128405_("Activity", stage.ordinal());
        if (age < MOVING_TICKS && !state.m_128471_("Blocked")) {
            // Speed falls by 0.025 per tick, from 0.24 at age 0 to 0.065 at age 7, so the planned
            // total is 8*0.24 - 0.025*28 = 1.22 blocks.
            double speed = 0.24 - age * 0.025;
            Vec3 step = new Vec3(state.m_128459_("X") * speed, 0.0, state.m_128459_("Z") * speed);
            // A near-zero step, as from a zero direction, is treated as blocked.
            if (step.m_165925_() < 1.0e-6 || !safe(level, cat, step)) {
                state.m_128379_("Blocked", true);
            } else {
                // Position is applied through the entity's own collision path
                // only; a shortened move counts as blocked.
                Vec3 before = cat.m_20182_();
                cat.m_6478_(MoverType.SELF, step);
                double moved = cat.m_20182_().m_82546_(before).m_165924_();
                state.m_128347_("Moved", state.m_128459_("Moved") + moved);
                // The 1e-3 slack absorbs rounding; a 0.24 step that moves only 0.2 sets Blocked.
                if (moved + 1.0e-3 < step.m_165924_()) {
                    state.m_128379_("Blocked", true);
                }
            }
        }
        state.m_128405_("Age", age + 1);
        return true;
    }

    private static boolean safe(ServerLevel level, performer cat, Vec3 step) {
        // Three checks on the cat's own state reject the move before any world lookup.
        if (cat.m_20072_() || cat.m_20159_() || cat.m_20160_()) {
            return false;
        }
        // The box is shrunk by 1e-3 so touching faces do not count as collisions, and the corridor
        // spans both the start and the end position.
        AABB box = cat.m_20191_().m_82406_(1.0e-3);
        AABB corridor = box.m_82369_(step);
        // The corridor, extended one block downward, must be loaded, inside the world border and
        // free of collisions.
        if (!level.m_46832_(
                BlockPos.m_274561_(corridor.f_82288_, corridor.f_82289_ - 1.0, corridor.f_82290_),
                BlockPos.m_274561_(corridor.f_82291_, corridor.f_82292_, corridor.f_82293_)
        ) || !level.m_6857_().m_61935_(corridor) || !level.m_45756_(cat, corridor)) {
            return false;
        }
        // Every corner of the target box must stand on a dry floor at its own height.
        AABB target = box.m_82383_(step);
        for (double x : new double[]{target.f_82288_, target.f_82291_}) {
            for (double z : new double[]{target.f_82290_, target.f_82293_}) {
                // Probes 0.08 below each corner of the moved box; that floor must be loaded and
                // the block above it free of fluid.
                BlockPos floor = BlockPos.m_274561_(x, target.f_82289_ - 0.08, z);
                if (!level.m_46805_(floor)
                        || !level.m_6425_(floor.m_7494_()).m_76178_()) {
                    return false;
                }
                VoxelShape shape = level.m_8055_(floor).m_60812_(level, floor);
                // An empty collision shape, or a top more than 0.08 from the box bottom, means a
                // gap or a step: a floor at y=64 with top 1.0 passes for a bottom at 65.0 but not
                // at 65.1.
                if (shape.m_83281_()
                        || Math.abs(floor.m_123342_()
                        + shape.m_83297_(Direction.Axis.Y) - target.f_82289_) > 0.08) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean canContinue(companion dog, performer cat, CompoundTag fight) {
        return ownsDog(dog, fight)
                && ownsCat(cat, fight)
                && !cat.m_21523_()
                && !dog.m_21523_();
    }

    static boolean ownsDog(companion dog, CompoundTag fight) {
        CompoundTag state = fight.m_128469_(KEY);
        // Every field stored by begin is compared, so a new action revision or a different
        // activity ends the recoil.
        return dog != null
                && state.m_128403_("Dog")
                && state.m_128342_("Dog").equals(dog.m_20148_())
                && dog.actionRevision == state.m_128454_("Revision")
                && dog.scenePose() == 0
                && dog.monster()
                && dog.m_5448_() == null
                && dog.ritualTick() == 0
                && dog.activity().ordinal() == state.m_128451_("Activity");
    }

    static boolean ownsCat(performer cat, CompoundTag fight) {
        CompoundTag state = fight.m_128469_(KEY);
        // The cat must still be kind 1 and still be playing the recoil clip that begin and tick
        // set.
        return cat != null
                && state.m_128403_("Cat")
                && state.m_128342_("Cat").equals(cat.m_20148_())
                && cat.kind() == performer.MUTANT_CAT
                && cat.m_5448_() == null
                && cat.clip().equals("recoil");
    }
}
