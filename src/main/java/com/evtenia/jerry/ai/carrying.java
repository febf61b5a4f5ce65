/*
 * Runs a scripted rescue carry in which one non-impostor companion holds an impostor companion as
 * a passenger and walks it to the owner or onto a ferry. request checks eligibility, walks the
 * rescuer into range, mounts the dog and writes a matching KEY snapshot onto both bodies; tick
 * re-validates that pair every call and steers the rescuer. valid ties live state to those
 * snapshots through the shared token, carrier and dog UUIDs, dimension and action revision.
 * release and recover undo the carry from either side, restoring the saved pose, activity and face
 * and a safe standing spot.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.ferry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class carrying {
    /**
     * Scene pose values for the two roles; activePose and releaseOne rely on both bodies being in
     * exactly these poses while the carry lasts.
     */
    public static final int CARRYING = 12;
    public static final int CARRIED = 13;
    public static final String KEY = "JerryRescueCarry";
    private static final String DECLINED = "JerryRescueCarryDeclined";
    /**
     * Pathing speed used when the rescuer runs after the owner or a ferry.
     */
    static final double RUN = 2D;

    private carrying() {
    }

    public static boolean activePose(int pose) {
        return pose == CARRYING || pose == CARRIED;
    }

    /**
     * Pure state check with no side effects: both alive by m_6084_, opposite impostor flags, same
     * level, matching poses and the dog's m_20202_ being this rescuer. It does not look at the
     * stored records; valid adds that.
     */
    public static boolean holding(companion rescuer, companion dog) {
        return rescuer != null && dog != null && rescuer.m_6084_() && dog.m_6084_()
                && !rescuer.isImpostor() && dog.isImpostor() && rescuer.m_9236_() == dog.m_9236_()
                && rescuer.scenePose() == CARRYING && dog.scenePose() == CARRIED
                && dog.m_20202_() == rescuer;
    }

    public static Vec3 passengerOffset(float bodyYaw) {
        // The fixed local offset (0, 0.64, 0.70) is turned by the negated body yaw converted to
        // radians, so the dog stays at the same spot relative to the rescuer's body as it turns.
        return new Vec3(0D, 0.64D, 0.70D).m_82524_((float) Math.toRadians(-bodyYaw));
    }

    public static float passengerYaw(float bodyYaw) {
        // Turns the dog a quarter turn from the carrier's body, e.g. a body yaw of 30 gives 120.
        return bodyYaw + 90F;
    }

    /**
     * Returns false for any rider that is not the held dog so the caller can fall back to its
     * normal placement. It copies the carrier's body yaw onto all of the dog's yaw fields and
     * zeroes its pitch.
     */
    public static boolean positionRider(companion rescuer, Entity rider, Entity.MoveFunction move) {
        if (rider instanceof companion dog && holding(rescuer, dog)) {
            var offset = passengerOffset(rescuer.f_20883_);
            move.m_20372_(dog, rescuer.m_20185_() + offset.f_82479_, rescuer.m_20186_() + offset.f_82480_,
                    rescuer.m_20189_() + offset.f_82481_);
            float yaw = passengerYaw(rescuer.f_20883_);
            dog.m_146922_(yaw);
            dog.f_20885_ = yaw;
            dog.f_20883_ = yaw;
            dog.m_146926_(0F);
            return true;
        }
        return false;
    }

    /**
     * Shared gate for starting and keeping a carry. Both must be live, non-monster, in the same
     * server level, with the STORY config on. The story must be in the escape phase, or in a
     * fatigue phase where this rescuer was requested as carrier.
     */
    private static boolean allowed(companion rescuer, companion dog) {
        if (rescuer == null || dog == null || !(rescuer.m_9236_() instanceof ServerLevel level)
                || !rescuer.m_6084_() || !dog.m_6084_() || rescuer.isImpostor() || !dog.isImpostor()
                || rescuer.monster() || dog.monster() || rescuer.m_9236_() != dog.m_9236_()
                || !config.STORY.get()) {
            return false;
        }
        liberation story = liberation.get(level.m_7654_());
        // phase() is compared with equals, so a null phase would throw here rather than return
        // false.
        return (story.phase().equals("escape")
                || (fatigue.phase(story.phase()) && fatigue.requestedCarrier(dog, rescuer)))
                && story.isRealCompanion(rescuer) && story.isRescueActor(dog);
    }

    /**
     * Called each tick until it succeeds. Most early returns simply wait. When the dog is out of
     * reach it may set a path toward it, and that also returns false.
     */
    public static boolean request(ServerPlayer owner, companion rescuer, companion dog) {
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || !allowed(rescuer, dog)
                || owner.m_9236_() != rescuer.m_9236_() || owner.m_20280_(rescuer) > 1024D) {
            return false;
        }
        // An existing carry is only confirmed, never rebuilt, so repeated calls do not overwrite
        // the snapshots.
        if (holding(rescuer, dog)) {
            return valid(rescuer, dog);
        }
        // A carry that was interrupted for this rescue token and action revision is not retried.
        var declined = rescuer.getPersistentData().m_128469_(DECLINED);
        var rescue = dog.getPersistentData().m_128469_("JerryPicklesRescue");
        if (declined.m_128403_("Token") && declined.m_128342_("Token").equals(rescue.m_128342_("Token"))
                && declined.m_128454_("Revision") == rescuer.actionRevision) {
            return false;
        }
        // The rescuer must be free, with no pending actionTicks and only in FOLLOW or IDLE, so a
        // carry never interrupts other work.
        if (rescuer.m_21827_() || rescuer.actionTicks > 0 || (rescuer.activity() != activity.FOLLOW
                && rescuer.activity() != activity.IDLE)) {
            return false;
        }
        // A KEY tag on either body, or any existing riding link, means another carry or vehicle
        // owns them.
        if (rescuer.getPersistentData().m_128441_(KEY) || dog.getPersistentData().m_128441_(KEY)
                || dog.m_20159_() || !rescuer.m_20197_().isEmpty() || rescuer.m_20159_()) {
            return false;
        }
        if (dog.m_21523_()) {
            return false;
        }
        // Beyond 2.25 the rescuer closes in: from 2.25 up to 256 it paths toward the dog unless
        // foraging.finish handles the approach, and past 256 it waits.
        if (rescuer.m_20280_(dog) > 2.25D) {
            if (rescuer.m_20280_(dog) < 256D && !foraging.finish(rescuer, dog.m_20182_(), 1.05D)) {
                rescuer.m_21573_().m_5624_(dog, 1.05D);
            }
            return false;
        }
        if (!rescuer.m_142582_(dog)) {
            return false;
        }
        // DECLINED is cleared before the mount attempt, so even a failed mount lets a later
        // request retry.
        rescuer.getPersistentData().m_128473_(DECLINED);
        CompoundTag rescueTag = new CompoundTag();
        rescueTag.m_128362_("Token", dog.getPersistentData().m_128469_("JerryPicklesRescue").m_128342_("Token"));
        rescueTag.m_128362_("Carrier", rescuer.m_20148_());
        rescueTag.m_128362_("Dog", dog.m_20148_());
        rescueTag.m_128359_("Dimension", rescuer.m_9236_().m_46472_().m_135782_().toString());
        if (!dog.m_7998_(rescuer, true)) {
            return false;
        }
        // Snapshots are taken before the poses and activities below change, so they hold the
        // pre-carry state that releaseOne restores. Reordering would make release restore the
        // carry pose.
        rescuer.getPersistentData().m_128365_(KEY, snapshot(rescuer, rescueTag));
        dog.getPersistentData().m_128365_(KEY, snapshot(dog, rescueTag));
        rescuer.scenePose(CARRYING);
        rescuer.expression(6);
        rescuer.activity(activity.FOLLOW, 0);
        dog.scenePose(CARRIED);
        dog.activity(activity.IDLE, 0);
        dog.voiceResponsive(false);
        dog.m_21573_().m_26573_();
        dog.m_6710_(null);
        dog.f_19789_ = 0F;
        // Places the dog at once with m_6034_ instead of waiting for the next passenger update.
        positionRider(rescuer, dog, Entity::m_6034_);
        return true;
    }

    private static CompoundTag snapshot(companion body, CompoundTag rescue) {
        // Each body gets its own copy of the shared rescue identity plus its own state. Ground is
        // packed by m_121878_ and later unpacked with BlockPos.m_122022_.
        CompoundTag tag = rescue.m_6426_();
        tag.m_128405_("Pose", body.scenePose());
        tag.m_128405_("Face", body.expression());
        tag.m_128405_("Activity", body.activity().ordinal());
        tag.m_128405_("Ticks", body.actionTicks);
        tag.m_128356_("Revision", body.actionRevision);
        tag.m_128356_("Ground", body.m_20183_().m_121878_());
        return tag;
    }

    /**
     * A missing Token on either side fails the match. The Revision test means any new action on
     * the body after the carry started invalidates it.
     */
    private static boolean sameRecord(companion body, companion rescuer, companion dog) {
        var tag = body.getPersistentData().m_128469_(KEY);
        var rescue = dog.getPersistentData().m_128469_("JerryPicklesRescue");
        return tag.m_128403_("Token") && rescue.m_128403_("Token")
                && tag.m_128342_("Token").equals(rescue.m_128342_("Token"))
                && tag.m_128403_("Carrier") && tag.m_128342_("Carrier").equals(rescuer.m_20148_())
                && tag.m_128403_("Dog") && tag.m_128342_("Dog").equals(dog.m_20148_())
                && tag.m_128461_("Dimension").equals(body.m_9236_().m_46472_().m_135782_().toString())
                && tag.m_128454_("Revision") == body.actionRevision;
    }

    private static boolean valid(companion rescuer, companion dog) {
        return allowed(rescuer, dog) && holding(rescuer, dog) && sameRecord(rescuer, rescuer, dog)
                && sameRecord(dog, rescuer, dog);
    }

    /**
     * Public entry that always seeks; the package-level overload with seek false only keeps the
     * carry alive.
     */
    public static boolean tick(companion rescuer, companion dog, ServerPlayer owner) {
        return tick(rescuer, dog, owner, true);
    }

    static boolean tick(companion rescuer, companion dog, ServerPlayer owner, boolean seek) {
        // When not yet holding, this tick spends itself on request. If that succeeds, the same
        // call continues with validation and steering.
        boolean active = holding(rescuer, dog);
        if (!active && !request(owner, rescuer, dog)) {
            return false;
        }
        // A broken pair or an unusable owner ends the carry from the rescuer's side. release also
        // reaches the dog through the stored UUIDs.
        if (!valid(rescuer, dog) || owner == null || !owner.m_6084_() || owner.m_5833_()
                || owner.m_9236_() != rescuer.m_9236_()) {
            release(rescuer);
            return false;
        }
        dog.m_21573_().m_26573_();
        dog.f_19789_ = 0F;
        // Every 20 ticks, while grounded and not riding, refreshes the dog's stored Ground with a
        // safe spot so a later release can fall back to it.
        if (rescuer.f_19797_ % 20 == 0 && rescuer.m_20096_() && !rescuer.m_20159_()) {
            var safe = liberation.safeFeet((ServerLevel) rescuer.m_9236_(), rescuer.m_20183_(), dog);
            if (safe != null) {
                dog.getPersistentData().m_128469_(KEY).m_128356_("Ground", safe.m_121878_());
            }
        }
        if (!seek) {
            return true;
        }
        // Near the drop point with the owner below, walk straight towards the nearest ferry stop.
        if (rescuer.m_9236_().m_46472_().equals(domain.DIMENSION) && rescuer.m_20186_() > 57D
                && rescuer.m_20182_().m_82546_(Vec3.m_82539_(domain.DROP)).m_165925_() < 6D * 6D
                && owner.m_20186_() < rescuer.m_20186_() - 5D) {
            var destination = ferry.point(ferry.nearest(Vec3.m_82539_(domain.DROP.m_122020_(3))));
            var horizontal = new Vec3(destination.f_82479_ - rescuer.m_20185_(), 0D,
                    destination.f_82481_ - rescuer.m_20189_()).m_82541_().m_82490_(0.16D);
            rescuer.m_21573_().m_26573_();
            rescuer.m_20334_(horizontal.f_82479_, rescuer.m_20184_().f_82480_, horizontal.f_82481_);
            return true;
        }
        // While the owner rides a rescue ferry, the rescuer boards it when it is not sailing, has
        // under 34 riders, is within 3 vertically and within 7 by distance. The ferry UUID is
        // saved so releaseOne can tell this vehicle apart.
        if (owner.m_20202_() instanceof ferry route
                && liberation.get(owner.f_8924_).isRescueActor(route)) {
            if (rescuer.m_20202_() == route) {
                rescuer.m_21573_().m_26573_();
                return true;
            } else if (!rescuer.m_20159_() && !route.sailing()
                    && route.m_20197_().size() < 34
                    && Math.abs(rescuer.m_20186_() - route.m_20186_()) < 3D
                    && rescuer.m_20280_(route) < 7D * 7D && rescuer.m_7998_(route, true)) {
                rescuer.getPersistentData().m_128469_(KEY).m_128362_("Ferry", route.m_20148_());
                rescuer.m_21573_().m_26573_();
                return true;
            }
            // Path requests are throttled to every 10 ticks so the navigator is not restarted each
            // tick.
            if (!rescuer.m_20159_() && rescuer.f_19797_ % 10 == 0) {
                rescuer.m_21573_().m_5624_(route, RUN);
            }
            return true;
        }
        // Once the owner has left the ferry, the rescuer steps off only when a safe spot is found
        // within 16 of its block, otherwise it stays aboard and tries again next tick.
        if (rescuer.m_20202_() instanceof ferry) {
            var ground = liberation.safeFeet((ServerLevel) rescuer.m_9236_(), rescuer.m_20183_(), rescuer);
            if (ground == null || ground.m_123331_(rescuer.m_20183_()) > 16D) {
                return true;
            }
            rescuer.m_8127_();
            rescuer.m_146884_(Vec3.m_82539_(ground));
            rescuer.getPersistentData().m_128469_(KEY).m_128473_("Ferry");
        }
        rescuer.m_21563_().m_24960_(owner, 15F, 10F);
        // Beyond 9 it re-paths every 5 ticks; within 9 it stops and only looks at the owner.
        if (rescuer.m_20280_(owner) > 9D && rescuer.f_19797_ % 5 == 0) {
            rescuer.m_21573_().m_5624_(owner, RUN);
        } else if (rescuer.m_20280_(owner) <= 9D) {
            rescuer.m_21573_().m_26573_();
        }
        return true;
    }

    public static boolean controls(companion body) {
        return body.getPersistentData().m_128441_(KEY) && activePose(body.scenePose());
    }

    /**
     * For a body that loaded or woke up with a KEY tag, finds both partners and clears the carry
     * unless the pair still passes valid.
     */
    public static void recover(companion body) {
        if (!(body.m_9236_() instanceof ServerLevel) || !body.getPersistentData().m_128441_(KEY)) {
            return;
        }
        var rescuer = resolve(body, "Carrier");
        var dog = resolve(body, "Dog");
        if (!valid(rescuer, dog)) {
            release(body);
        }
    }

    /**
     * Looks up cheaply first, through the body itself, its vehicle and its riders, and only then
     * scans every server level by UUID. Returns null when the partner cannot be found.
     */
    private static companion resolve(companion body, String role) {
        var tag = body.getPersistentData().m_128469_(KEY);
        if (!tag.m_128403_(role)) {
            return null;
        }
        var id = tag.m_128342_(role);
        if (body.m_20148_().equals(id)) {
            return body;
        }
        if (body.m_20202_() instanceof companion ridden && ridden.m_20148_().equals(id)) {
            return ridden;
        }
        for (var rider : body.m_20197_()) {
            if (rider instanceof companion riding && riding.m_20148_().equals(id)) {
                return riding;
            }
        }
        if (body.m_9236_() instanceof ServerLevel level) {
            for (ServerLevel candidate : level.m_7654_().m_129785_()) {
                if (candidate.m_8791_(id) instanceof companion other) {
                    return other;
                }
            }
        }
        return null;
    }

    public static void release(companion body) {
        if (body == null || !(body.m_9236_() instanceof ServerLevel)
                || !body.getPersistentData().m_128441_(KEY)) {
            return;
        }
        // The record is copied before any release so the relation checks still have it after
        // partners clear their tags.
        var rescue = body.getPersistentData().m_128469_(KEY).m_6426_();
        var rescuer = resolve(body, "Carrier");
        var dog = resolve(body, "Dog");
        // The dog is freed first as a passenger so it leaves the carrier before the carrier itself
        // is restored.
        if (dog != null && related(dog, rescue)) {
            releaseOne(dog, true);
        }
        if (rescuer != null && related(rescuer, rescue)) {
            releaseOne(rescuer, false);
        }
        // Whatever is still tagged, because its partner was not found or did not match, is cleared
        // on its own. The passenger flag follows its impostor side.
        if (body.getPersistentData().m_128441_(KEY)) {
            releaseOne(body, body.isImpostor());
        }
    }

    /**
     * Requires Token, Carrier and Dog to all be present and equal on both records, so a partner
     * tagged by some other carry is left untouched.
     */
    private static boolean related(companion body, CompoundTag rescue) {
        var tag = body.getPersistentData().m_128469_(KEY);
        return rescue.m_128403_("Token") && tag.m_128403_("Token")
                && rescue.m_128342_("Token").equals(tag.m_128342_("Token"))
                && rescue.m_128403_("Carrier") && tag.m_128403_("Carrier")
                && rescue.m_128342_("Carrier").equals(tag.m_128342_("Carrier"))
                && rescue.m_128403_("Dog") && tag.m_128403_("Dog")
                && rescue.m_128342_("Dog").equals(tag.m_128342_("Dog"));
    }

    private static void releaseOne(companion body, boolean passenger) {
        // Keeps a copy before removing KEY; every read below uses that copy.
        var tag = body.getPersistentData().m_128469_(KEY).m_6426_();
        body.getPersistentData().m_128473_(KEY);
        // A carrier whose action revision moved on during the carry records a DECLINED token at
        // its current revision, and request then refuses the same rescue until the revision
        // changes again.
        if (!passenger && body.actionRevision != tag.m_128454_("Revision") && tag.m_128403_("Token")) {
            CompoundTag declined = new CompoundTag();
            declined.m_128362_("Token", tag.m_128342_("Token"));
            declined.m_128356_("Revision", body.actionRevision);
            body.getPersistentData().m_128365_(DECLINED, declined);
        }
        boolean currentDimension = tag.m_128461_("Dimension")
                .equals(body.m_9236_().m_46472_().m_135782_().toString());
        var vehicle = body.m_20202_();
        // A passenger dismounts only from its recorded carrier and a carrier only from its
        // recorded ferry, so unrelated vehicles are kept.
        var role = passenger ? "Carrier" : "Ferry";
        boolean vehicleIdentity = vehicle != null && tag.m_128403_(role)
                && tag.m_128342_(role).equals(vehicle.m_20148_());
        if (vehicleIdentity) {
            body.m_8127_();
        }
        // Pose is restored only if the body still shows the carry pose. Activity and ticks are
        // restored only when nothing newer happened and the saved ordinal is in range.
        if (body.scenePose() == (passenger ? CARRIED : CARRYING)) {
            body.scenePose(tag.m_128451_("Pose"));
            if (body.actionRevision == tag.m_128454_("Revision")) {
                int saved = tag.m_128451_("Activity");
                if (saved >= 0 && saved < activity.values().length) {
                    body.activity(activity.values()[saved], tag.m_128451_("Ticks"));
                }
            }
        }
        if (!passenger && tag.m_128441_("Face") && (body.expression() == 5 || body.expression() == 6)
                && body.actionRevision == tag.m_128454_("Revision")) {
            body.expression(tag.m_128451_("Face"));
        }
        // Repositioning happens only after a matching dismount in the recorded dimension. It tries
        // a safe spot at the body's block, then near the saved Ground if that lies within 144 by
        // m_123331_, and in either case zeroes motion and f_19789_.
        if (vehicleIdentity && currentDimension && !body.m_20159_()
                && body.m_9236_() instanceof ServerLevel level) {
            var safe = liberation.safeFeet(level, body.m_20183_(), body);
            var saved = BlockPos.m_122022_(tag.m_128454_("Ground"));
            if (safe == null && saved.m_123331_(body.m_20183_()) <= 144D) {
                safe = liberation.safeFeet(level, saved, body);
            }
            if (safe != null) {
                body.m_146884_(Vec3.m_82539_(safe));
            }
            body.m_20256_(Vec3.f_82478_);
            body.f_19789_ = 0F;
        }
    }
}
