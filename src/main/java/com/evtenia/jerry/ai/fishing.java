/*
 * Runs a fishing trip that the real dog starts on its own while the impostor watches. All state
 * lives in the RiverFishing compound inside the encounter tag, so it travels with the encounter.
 * tick runs each tick with both dogs and returns true while the trip holds the scene. It polices a
 * running trip first; otherwise it counts quiet ticks until a start is allowed, then hands the
 * work to angling.tick, which reads and writes the same trip tag.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A fishing trip the real dog starts on its own while the visitor
 * watches.  Every tick re-checks both companions: leads, lava, fire,
 * injury, a target, a new order, starting health and the other dog's
 * health all end the shared beat immediately.
 */
public final class fishing {
    private static final String KEY = "RiverFishing";
    /**
     * Calm ticks before the first start attempt; later attempts come every 100 ticks.
     */
    private static final int QUIET_TICKS = 200;

    private fishing() {}

    static boolean active(CompoundTag encounter) {
        CompoundTag trip = encounter.m_128469_(KEY);
        // Finished is terminal: once set, this reports false whatever Running says.
        return trip.m_128471_("Running") && !trip.m_128471_("Finished") && trip.m_128403_("Real");
    }

    static boolean controls(companion dog, CompoundTag encounter) {
        CompoundTag trip = encounter.m_128469_(KEY);
        // True only for the recorded real dog while its revision is unchanged and it has no other
        // work, so a new order takes control back.
        return active(encounter) && trip.m_128342_("Real").equals(dog.m_20148_())
            && trip.m_128454_("Revision") == dog.actionRevision && !dog.working();
    }

    static CompoundTag savedTrip(CompoundTag encounter, UUID dog) {
        CompoundTag trip = encounter.m_128469_(KEY);
        // Returns the trip only when the given UUID, the encounter's dog and the trip's real dog
        // all agree and the trip began naturally; otherwise null, including for a null UUID.
        return dog != null && encounter.m_128403_("Dog")
            && encounter.m_128342_("Dog").equals(dog)
            && trip.m_128403_("Real") && trip.m_128342_("Real").equals(dog)
            && trip.m_128471_("Natural") ? trip : null;
    }

    static boolean tick(ServerLevel level, ServerPlayer owner, companion real,
            companion fake, CompoundTag encounter) {
        CompoundTag trip = encounter.m_128469_(KEY);
        // An absent key yields a new empty compound; putting it back makes later writes to trip
        // land in the encounter.
        encounter.m_128365_(KEY, trip);
        if (trip.m_128471_("Finished")) {
            return false;
        }
        if (active(encounter)) {
            // A health drop below the starting value on either dog ends the trip, as does a new
            // order seen through the revision or working.
            if (!available(owner, real, fake) || real.actionRevision != trip.m_128454_("Revision")
                    || real.working() || real.m_21223_() < trip.m_128457_("Health")
                    || fake.m_21223_() < trip.m_128457_("VisitorHealth")) {
                cancel(real, fake, encounter);
                return false;
            }
            if (angling.carryingFish(real)) {
                trip.m_128379_("Caught", true);
            }
            if (!angling.tick(level, owner, real, trip)) {
                // Finished only if something was caught; a trip with no fish just stops Running,
                // so after Quiet is reset a new trip can start after another 200 calm ticks.
                trip.m_128379_("Finished", trip.m_128471_("Caught") || trip.m_128451_("Fish") > 0);
                trip.m_128379_("Running", false);
                trip.m_128405_("Quiet", 0);
                fake.activity(activity.FOLLOW, 0);
                return false;
            }
            if (angling.carryingFish(real)) {
                trip.m_128379_("Caught", true);
            }
            watch(fake, real);
            return true;
        }
        // A start needs the encounter waiting for cat, no playtime or ledge beat, both dogs
        // available and relaxed, and the real dog on the ground and out of water. It also needs
        // daylight and open sky, the visitor in sight within 12 blocks, and the owner seeing the
        // real dog; any miss resets the count.
        if (!"cat".equals(encounter.m_128461_("WaitingFor")) || playtime.active(encounter)
                || ledge.active(encounter) || !available(owner, real, fake) || !relaxed(real)
                || !relaxed(fake) || !real.m_20096_() || real.m_20072_() || !level.m_46461_()
                || !level.m_45527_(real.m_20183_()) || !real.m_142582_(fake)
                || real.m_20280_(fake) > 12.0 * 12.0 || !owner.m_142582_(real)) {
            trip.m_128405_("Quiet", 0);
            return false;
        }
        int quiet = trip.m_128451_("Quiet") + 1;
        trip.m_128405_("Quiet", quiet);
        // Attempts happen at quiet 200, 300, 400 and so on.
        if (quiet < QUIET_TICKS || quiet % 100 != 0) {
            return false;
        }
        // Start fields are written before angling.tick because it reads them; if it declines,
        // Running stays false and Quiet keeps counting.
        trip.m_128379_("Natural", true);
        trip.m_128362_("Real", real.m_20148_());
        trip.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        trip.m_128356_("Revision", real.actionRevision);
        trip.m_128350_("Health", real.m_21223_());
        trip.m_128350_("VisitorHealth", fake.m_21223_());
        if (!angling.tick(level, owner, real, trip)) {
            return false;
        }
        trip.m_128379_("Running", true);
        watch(fake, real);
        return true;
    }

    private static void watch(companion fake, companion real) {
        // WATCH is set for only 2 ticks, so it lapses quickly unless tick renews it.
        fake.voiceResponsive(false);
        fake.m_21573_().m_26573_();
        fake.activity(activity.WATCH, 2);
        fake.attention(real.m_19879_());
        fake.m_21563_().m_24960_(real, 15.0F, 10.0F);
    }

    private static boolean relaxed(companion dog) {
        return !dog.working() && dog.m_21205_().m_41619_() && !dog.carriesBone()
            && dog.scenePose() == 0 && (dog.activity() == activity.FOLLOW || dog.activity() == activity.IDLE);
    }

    private static boolean available(ServerPlayer owner, companion real, companion fake) {
        // Owner alive, not sleeping or spectating, in the same level and within 24 blocks (576
        // squared) of both dogs, which must share one owner UUID.
        return owner.m_6084_() && !owner.m_5803_() && !owner.m_5833_()
            && real != null && fake != null && !real.isImpostor() && fake.isImpostor()
            && real.belongsToPlayer(owner) && real.m_21805_() != null
            && real.m_21805_().equals(fake.m_21805_()) && safe(real) && safe(fake)
            && real.m_9236_() == owner.m_9236_() && fake.m_9236_() == owner.m_9236_()
            && owner.m_20280_(real) <= 24.0 * 24.0 && owner.m_20280_(fake) <= 24.0 * 24.0;
    }

    private static boolean safe(companion dog) {
        // Riders are allowed only while angling.carryingFish is true; a leash, lava, fire, recent
        // hurt, a target or a ritual each disqualify the dog.
        return dog.m_6084_() && !dog.monster() && !dog.m_20159_()
            && (!dog.m_20160_() || angling.carryingFish(dog))
            && !dog.m_21523_() && !dog.m_20077_() && !dog.m_6060_() && dog.f_20916_ == 0
            && dog.m_5448_() == null && !ritual.owns(dog);
    }

    static void cancel(companion real, companion fake, CompoundTag encounter) {
        if (!active(encounter)) {
            return;
        }
        CompoundTag trip = encounter.m_128469_(KEY);
        if (real != null) {
            // Read before angling.cancel so that a new order's activity and remaining ticks can be
            // restored after the cleanup.
            boolean newOrder = real.actionRevision != trip.m_128454_("Revision") || real.working();
            activity order = real.activity();
            int duration = real.actionTicks;
            angling.cancel(real, trip);
            if (newOrder) {
                real.activity(order, duration);
            }
        }
        if (fake != null && fake.activity() == activity.WATCH) {
            fake.activity(activity.FOLLOW, 0);
        }
        // Unlike a normal finish, a cancel always marks the trip spent, so it never restarts in
        // this encounter.
        trip.m_128379_("Finished", true);
        trip.m_128379_("Running", false);
    }
}
