/*
 * Handles a companion's trips on boats. ready decides, from per-entity counters sampled once per
 * game time, when the real companion has waited long enough to leave, either quietly or parked in
 * an empty boat. prepareBoat finds a nearby spot for a second boat and seat spawns it and boards
 * the fake companion. observeDeparture lets the fake notice the real one leaving its boat, and
 * disembark finds a free spot to step onto.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class embarkation {
    /**
     * Persistent-data compound that ready uses for its sample time, boat identity, recorded
     * position and the Parked, Away and Quiet counters.
     */
    private static final String KEY = "Departure";
    /**
     * Both counters grow by 20 per sampled time, so QUIET_TICKS (1,200) needs 60 distinct samples
     * and BOAT_WAIT_TICKS (2,400) needs 120.
     */
    static final int QUIET_TICKS = 60 * 20;
    static final int BOAT_WAIT_TICKS = 120 * 20;

    private embarkation() {}

    /**
     * Any one of three markers in the JerryEncounters compound counts as having met.
     */
    static boolean introduced(companion real) {
        CompoundTag progress = real.getPersistentData().m_128469_("JerryEncounters");
        return progress.m_128441_("FirstArrivalDay")
                || progress.m_128471_("MetImpostor") || progress.m_128471_("Pickles");
    }

    /**
     * True when met before, already escaped the ritual, either config switch is off, or the
     * GameRules.f_46132_ rule reads false.
     */
    static boolean afterRescue(companion real) {
        return introduced(real) || real.getPersistentData().m_128471_("EscapedRitual")
                || !config.RITUAL.get() || !config.LAIR.get()
                || !real.m_9236_().m_46469_().m_46207_(GameRules.f_46132_);
    }

    static boolean ready(companion real, ServerPlayer owner) {
        CompoundTag tag = real.getPersistentData().m_128469_(KEY);
        // The compound is put back under KEY at once, so a freshly created one is kept and later
        // writes persist.
        real.getPersistentData().m_128365_(KEY, tag);
        long now = owner.m_284548_().m_46467_();
        // Returning here happens before the sample time is recorded, so calls rejected by these
        // owner checks never advance any counter.
        if (!owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != real.m_9236_()
                || owner.m_20280_(real) > 64.0 * 64.0) return false;
        // advance is true only for the first call at each game time, so repeated calls within one
        // tick do not count twice.
        boolean advance = !tag.m_128441_("Sample") || tag.m_128454_("Sample") != now;
        if (advance) tag.m_128356_("Sample", now);

        if (real.m_20202_() instanceof Boat boat) {
            boolean alone = boat.m_20197_().stream()
                    .noneMatch(passenger -> passenger instanceof Player);
            // A player aboard, or a boat m_20184_ above 0.01, clears the boat record and the Away
            // latch.
            if (!alone || boat.m_20184_().m_165925_() > 0.01) {
                tag.m_128473_("Boat"); tag.m_128473_("Away"); return false;
            }
            // A different boat, or this boat more than 4.0 from the recorded X/Y/Z, starts a fresh
            // record with Parked at 0.
            if (!tag.m_128403_("Boat") || !tag.m_128342_("Boat").equals(boat.m_20148_())
                    || boat.m_20182_().m_82557_(new Vec3(tag.m_128459_("X"),
                    tag.m_128459_("Y"), tag.m_128459_("Z"))) > 4.0 * 4.0) {
                tag.m_128362_("Boat", boat.m_20148_());
                tag.m_128347_("X", boat.m_20185_()); tag.m_128347_("Y", boat.m_20186_());
                tag.m_128347_("Z", boat.m_20189_()); tag.m_128405_("Parked", 0);
                tag.m_128473_("Away");
            }
            int parked = Math.min(BOAT_WAIT_TICKS, tag.m_128451_("Parked") + (advance ? 20 : 0));
            tag.m_128405_("Parked", parked);
            // Away latches at the 12.0 * 12.0 threshold, while returned needs 10.0 * 10.0 or less;
            // the gap keeps the two from flickering at one edge.
            if (owner.m_20280_(boat) >= 12.0 * 12.0) tag.m_128379_("Away", true);
            boolean returned = owner.m_20280_(boat) <= 10.0 * 10.0 && owner.m_142582_(real);
            boolean food = owner.m_21205_().m_41614_() || owner.m_21206_().m_41614_();
            // Example: an owner who left and came back needs food in either hand or Parked of at
            // least 1,200, while an owner who never left needs the full 2,400.
            return returned && ((tag.m_128471_("Away") && (food || parked >= QUIET_TICKS))
                    || parked >= BOAT_WAIT_TICKS);
        }
        // Off a boat, the boat record is dropped and Quiet grows to its cap; the shown code never
        // resets Quiet.
        tag.m_128473_("Boat"); tag.m_128473_("Away"); if (advance) {
            tag.m_128405_("Quiet", Math.min(QUIET_TICKS, tag.m_128451_("Quiet") + 20));
        }
        return tag.m_128451_("Quiet") >= QUIET_TICKS;
    }

    static Boat prepareBoat(ServerLevel level, companion real) {
        return prepareBoat(level, real, false);
    }

    static Boat prepareBoat(ServerLevel level, companion real, boolean unseen) {
        if (!(real.m_20202_() instanceof Boat original)) return null;
        // The side offset is 3.0 along x, turned by the original boat's negated m_146908_
        // converted to radians.
        Vec3 side = new Vec3(3.0, 0.0, 0.0)
                .m_82524_((float) Math.toRadians(-original.m_146908_()));
        // Candidates are 3 on either side, then 4.5 on either side; the first that passes is
        // returned.
        for (Vec3 offset : new Vec3[] {side, side.m_82490_(-1), side.m_82490_(1.5),
                side.m_82490_(-1.5)}) {
            Vec3 target = original.m_20182_().m_82549_(offset);
            Boat copy = new Boat(level, target.f_82479_, target.f_82480_, target.f_82481_);
            copy.m_28464_(original.m_28554_());
            copy.m_146922_(original.m_146908_());
            BlockPos foot = BlockPos.m_274446_(target);
            // The spot must be loaded, inside the world border and free for the copy. The
            // FluidTags.f_13131_ fluid must be at or below it, or the block below must pass
            // m_60804_. With unseen set, farewell.observed must also be false for the copy.
            if (level.m_46805_(foot) && level.m_6857_().m_61935_(copy.m_20191_())
                    && level.m_45786_(copy)
                    && (level.m_6425_(foot).m_205070_(FluidTags.f_13131_)
                    || level.m_6425_(foot.m_7495_()).m_205070_(FluidTags.f_13131_)
                    || level.m_8055_(foot.m_7495_()).m_60804_(level, foot.m_7495_()))
                    && (!unseen || !farewell.observed(level, copy))) return copy;
        }
        // The copy is returned without being added to the level; seat adds it.
        return null;
    }

    static void seat(ServerLevel level, Boat boat, companion fake) {
        if (boat == null || !level.m_7967_(boat)) return;
        fake.m_21573_().m_26573_();
        // If boarding fails, m_146870_ is called on the just-added boat.
        if (!fake.m_7998_(boat, true)) boat.m_146870_();
    }

    static boolean followFromBoat(companion dog, Player player) {
        // disembark only runs when canListenTo allows this player.
        return dog.canListenTo(player) && disembark(dog, player.m_20182_());
    }

    /// The fake follows the real companion off a boat once it has seen the real
    /// one sitting in a boat and then standing on firm ground nearby.
    static void observeDeparture(companion real, companion fake) {
        // Leaving the boat or changing level drops the record, so a later sighting starts fresh.
        if (!(fake.m_20202_() instanceof Boat) || real.m_9236_() != fake.m_9236_())
            { fake.getPersistentData().m_128473_("ObservedBoatDeparture"); return; }
        long now = fake.m_9236_().m_46467_();
        boolean visible = real.m_6084_() && fake.m_20280_(real) <= 144.0
                && fake.m_142582_(real);
        // While the real one is seen in a boat, the record is rewritten on every call, so At holds
        // the last moment it was seen boarded.
        if (visible && real.m_20202_() instanceof Boat realBoat) {
            CompoundTag seen = new CompoundTag();
            seen.m_128362_("Real", real.m_20148_());
            seen.m_128362_("Boat", realBoat.m_20148_());
            seen.m_128356_("At", now);
            fake.getPersistentData().m_128365_("ObservedBoatDeparture", seen);
            return;
        }
        CompoundTag seen = fake.getPersistentData().m_128469_("ObservedBoatDeparture");
        if (!seen.m_128403_("Real") || !seen.m_128342_("Real").equals(real.m_20148_()))
            return;
        // The record expires 200 ticks after At, or if the time is earlier than At.
        if (now - seen.m_128454_("At") > 200L || now < seen.m_128454_("At"))
            { fake.getPersistentData().m_128473_("ObservedBoatDeparture"); return; }
        if (!visible || real.m_20159_() || !real.m_20096_() || real.m_20072_()
                || real.monster()) return;
        // Example: last seen boarded at 1,000 and first seen ashore at 1,050 sets LeftAt to 1,050;
        // stepping off is tried from 1,070 until the record expires at 1,200.
        if (!seen.m_128441_("LeftAt")) seen.m_128356_("LeftAt", now);
        if (now - seen.m_128454_("LeftAt") < 20L) return;
        if (disembark(fake, real.m_20182_()))
            fake.getPersistentData().m_128473_("ObservedBoatDeparture");
    }

    private static boolean disembark(companion dog, Vec3 toward) {
        // Fails without side effects unless the level is a ServerLevel, the dog rides a boat that
        // passes m_6084_, and it is not a monster.
        if (!(dog.m_9236_() instanceof ServerLevel level)
                || !(dog.m_20202_() instanceof Boat boat) || !boat.m_6084_()
                || dog.monster()) return false;
        float previousYaw = dog.m_146908_();
        Pose previousPose = dog.m_20089_();
        // Yaw in degrees pointing from the boat toward the target, built from atan2 of the negated
        // x difference and the z difference.
        float desired = (float) Math.toDegrees(Math.atan2(
                -(toward.f_82479_ - boat.m_20185_()), toward.f_82481_ - boat.m_20189_()));
        // Tries the facing nearest to the target first and widens in 45-degree steps on both
        // sides, ending with the opposite direction.
        for (int offset : new int[] {0, 45, -45, 90, -90, 135, -135, 180}) {
            dog.m_146922_(desired + offset);
            // The boat's m_7688_ gives the exit spot for the current yaw, so each candidate yaw
            // yields a different target.
            Vec3 target = boat.m_7688_(dog);
            BlockPos feet = BlockPos.m_274446_(target);
            BlockPos floor = BlockPos.m_274446_(target.m_82520_(0, -0.01, 0));
            AABB box = dog.m_20191_().m_82383_(target.m_82546_(dog.m_20182_()));
            // The spot must lie within 2.5 horizontally and 1.25 vertically of the boat, be loaded
            // and inside the border, and have no fluid at the feet or at the floor. The floor's
            // upward face must pass m_60783_, and the shifted box must be free.
            boolean clear = target.m_82546_(boat.m_20182_()).m_165925_() <= 2.5 * 2.5
                    && Math.abs(target.f_82480_ - boat.m_20186_()) <= 1.25
                    && level.m_46805_(feet) && level.m_6857_().m_61935_(box)
                    && level.m_6425_(feet).m_76178_() && level.m_6425_(floor).m_76178_()
                    && level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                    && level.m_45756_(dog, box);
            // The pose is put back after each rejected candidate so that a failed try leaves no
            // change.
            if (!clear) { dog.m_20124_(previousPose); continue; }
            dog.m_8127_();
            // f_19789_ is zeroed only once the dog is no longer riding; if it still rides, the
            // next facing is tried.
            if (!dog.m_20159_()) { dog.f_19789_ = 0.0F; return true; }
        }
        // When every facing fails, both the yaw and the pose are put back as they were.
        dog.m_146922_(previousYaw); dog.m_20124_(previousPose); return false;
    }
}
