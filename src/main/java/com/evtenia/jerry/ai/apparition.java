/*
 * Stages the PicklesVisit scene: a kind-2 performer rises near the impostor companion, and seizure
 * then plays out a claim on it. Visit flags live in a PicklesVisit sub-tag of a parent tag, and
 * the shared timeline lives in its ClaimScene child. tick runs once per game tick. It binds owner,
 * pickles, impostor and dimension, freezes both actors while no player watches, plays a 60-step
 * rise, and then advances Elapsed through seizure.tick until the claim reports Hidden and
 * Captured. claimState lets other code read the scene for either actor through director, and
 * cancel marks the visit Cancelled and restores the impostor.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class apparition {
    public static final String KEY = "PicklesVisit";
    private static final String SCENE = "ClaimScene";

    private apparition() { }

    /**
     * Running means a ClaimScene exists and neither Completed nor Cancelled has been set.
     */
    public static boolean active(CompoundTag parent) {
        CompoundTag state = parent.m_128469_(KEY);
        return state.m_128441_(SCENE) && !state.m_128471_("Completed")
                && !state.m_128471_("Cancelled");
    }

    public static boolean completed(CompoundTag parent) {
        return parent.m_128469_(KEY).m_128471_("Completed");
    }

    /**
     * Returns null unless the actor is on a server level, director is enabled and admits it, the
     * visit is not Cancelled, and the actor's UUID matches the recorded Pickles or Impostor.
     * Completed is not checked here.
     */
    public static CompoundTag claimState(Entity actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level)) return null;
        if (!director.enabled(level.m_7654_())) return null;
        director manager = director.get(level.m_7654_());
        if (!manager.admits(actor)) return null;
        CompoundTag parent = manager.m_7176_(new CompoundTag());
        CompoundTag state = parent.m_128469_(KEY);
        CompoundTag scene = state.m_128469_(SCENE);
        if (state.m_128471_("Cancelled") || !scene.m_128403_("Pickles")
                || !scene.m_128403_("Impostor")) return null;
        return actor.m_20148_().equals(scene.m_128342_("Pickles"))
                || actor.m_20148_().equals(scene.m_128342_("Impostor")) ? scene : null;
    }

    /**
     * Returns true while the scene keeps control. The state tag is put back into parent
     * immediately, so writes to a newly created tag are kept.
     */
    public static boolean tick(ServerLevel level, ServerPlayer owner,
                               companion fake, performer pickles, CompoundTag parent) {
        CompoundTag state = parent.m_128469_(KEY);
        parent.m_128365_(KEY, state);
        if (state.m_128471_("Completed") || state.m_128471_("Cancelled")) return false;
        // A missing, dead or wrong-level participant, a pickles that is not kind 2, or either
        // actor beyond 64 blocks from the owner ends the visit. Cancelled is never cleared in this
        // class.
        if (owner == null || !owner.m_6084_() || owner.m_5803_()
                || owner.m_9236_() != level || fake == null || !fake.m_6084_()
                || !fake.isImpostor() || fake.m_9236_() != level || pickles == null
                || !pickles.m_6084_() || pickles.kind() != performer.PICKLES || pickles.m_9236_() != level
                || owner.m_20280_(fake) > 64.0D * 64.0D
                || owner.m_20280_(pickles) > 64.0D * 64.0D) {
            cancel(level, fake, parent);
            return false;
        }
        CompoundTag scene = state.m_128469_(SCENE);
        // The scene is created only once the companion is out of a scene pose and both actors pass
        // the mount checks. Until then pickles is held still, and the call returns true without
        // creating anything.
        if (!state.m_128441_(SCENE)) {
            if (fake.monster() || fake.m_20159_() || fake.m_20160_()
                    || fake.scenePose() != 0 || pickles.m_20159_() || pickles.m_20160_()) {
                seizure.still(pickles);
                return true;
            }
            scene.m_128405_("Stage", intrigue.Stage.ARRIVAL.ordinal());
            scene.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            scene.m_128362_("Owner", owner.m_20148_());
            scene.m_128362_("Pickles", pickles.m_20148_());
            scene.m_128362_("Impostor", fake.m_20148_());
            // Elapsed starts at 270. The thresholds below (318-320, 334, 348, 360) count on this
            // same counter, which seizure also reads.
            scene.m_128405_("Elapsed", 270);
            state.m_128365_(SCENE, scene);
            state.m_128405_("Face", fake.expression());
        } else if (!scene.m_128342_("Pickles").equals(pickles.m_20148_())
                || !scene.m_128342_("Impostor").equals(fake.m_20148_())
                || !scene.m_128461_("Dimension").equals(
                level.m_46472_().m_135782_().toString())) {
            // On later ticks, a pickles, impostor or dimension that differs from the recorded one
            // cancels the scene.
            cancel(level, fake, parent);
            return false;
        }
        // Owner is refreshed every tick, so the scene follows whichever owner is passed in.
        scene.m_128362_("Owner", owner.m_20148_());
        long now = level.m_46467_();
        // Same-tick guard, so a repeated call in one game tick advances nothing.
        if (state.m_128441_("Sample") && state.m_128454_("Sample") == now) return true;
        state.m_128356_("Sample", now);
        // The radius is 24 squared. A watcher must be within it, have line of sight, and face
        // pickles: the dot product of their view vector with the normalized direction to pickles'
        // box centre must exceed 0.25, which is at most about 75.5 degrees off-axis.
        double radius = 24.0D * 24.0D;
        boolean witnessed = level.m_6907_().stream().anyMatch(p -> p.m_6084_()
                && !p.m_5833_() && p.m_20280_(pickles) <= radius
                && p.m_142582_(pickles) && p.m_20154_().m_82526_(pickles.m_20191_()
                .m_82399_().m_82546_(p.m_146892_()).m_82541_()) > 0.25D);
        // While no one is watching, nothing advances. Both actors are frozen, pickles plays
        // "idle", and Age stays put.
        if (!witnessed) {
            seizure.still(pickles);
            if (!fake.m_20159_()) seizure.still(fake);
            pickles.clip("idle");
            return true;
        }
        // Age counts witnessed ticks only. Ages 0-59 are the rise, with a sound played at age 0,
        // and Elapsed does not move during the rise.
        int age = state.m_128451_("Age");
        state.m_128405_("Age", age + 1);
        pickles.arrivalLight();
        fake.voiceResponsive(false);
        if (!fake.m_20159_()) seizure.still(fake);
        fake.m_6710_(null);
        if (!fake.m_20159_() && !fake.m_20145_()) {
            fake.expression(1);
            fake.activity(activity.WATCH, 4);
            fake.m_21563_().m_24960_(pickles, 16.0F, 10.0F);
        }
        if (age < 60) {
            seizure.still(pickles);
            pickles.performance("rise", age);
            summoning.tick(level, pickles, age);
            pickles.m_21563_().m_24960_(fake, 16.0F, 10.0F);
            if (age == 0) pickles.m_5496_(SoundEvents.f_12619_,
                    1.0F, 0.55F);
            return true;
        }
        int tick = scene.m_128451_("Elapsed");
        // Timeout: after more than 700 witnessed ticks with Elapsed still below 334, the scene is
        // cancelled, for example when the alignment wait never succeeds.
        if (age > 700 && tick < 334) {
            cancel(level, fake, parent);
            return false;
        }
        seizure.tick(level, scene, pickles, fake, tick);
        CompoundTag claim = scene.m_128469_("PicklesClaim");
        if (claim.m_128471_("Cancelled")) {
            cancel(level, fake, parent);
            return false;
        }
        // Elapsed holds at 318 and 319 until aligned succeeds, so the claim waits for the actors
        // to line up. Every other value advances by one each tick.
        if (tick < 318 || tick >= 320 || aligned(fake, pickles, claim)) {
            scene.m_128405_("Elapsed", tick + 1);
        }
        if (tick == 348 && claim.m_128471_("Captured")) {
            level.m_8767_(ParticleTypes.f_123760_, pickles.m_20185_(),
                    pickles.m_20186_() + 1.2D, pickles.m_20189_(), 40, 0.5D,
                    0.9D, 0.5D, 0.12D);
        }
        // Completion needs Elapsed at 360 or more, with seizure having set both Hidden and
        // Captured. Until then the call keeps returning true.
        if (tick >= 360 && claim.m_128471_("Hidden")
                && claim.m_128471_("Captured")) {
            state.m_128379_("Completed", true);
            return false;
        }
        return true;
    }

    /**
     * Requires a stored Yaw, line of sight, and at most 2.2 blocks between the actors. A palm
     * point is built by rotating captor.sample(14) by 180 minus the claim yaw around pickles. A
     * collar point is built from inspection.NECK_SURFACE rotated by 180 minus fake.f_20883_ and
     * raised 0.95. The two points must be less than 0.5 apart.
     */
    static boolean aligned(companion fake, performer pickles, CompoundTag claim) {
        if (!claim.m_128441_("Yaw") || !pickles.m_142582_(fake)
                || pickles.m_20280_(fake) > 2.2D * 2.2D) return false;
        float yaw = claim.m_128457_("Yaw");
        Vec3 palm = captor.sample(14.0F)
                .m_82524_((float) Math.toRadians(180.0F - yaw))
                .m_82549_(pickles.m_20182_());
        Vec3 collar = inspection.NECK_SURFACE
                .m_82524_((float) Math.toRadians(180.0F - fake.f_20883_))
                .m_82549_(fake.m_20182_()).m_82520_(0.0D, 0.95D, 0.0D);
        return palm.m_82557_(collar) < 0.50D * 0.50D;
    }

    /**
     * Does nothing before a ClaimScene exists. Otherwise seizure.pause runs, Cancelled is set for
     * good, and only the recorded impostor gets its saved Face restored and is returned to FOLLOW.
     */
    public static void cancel(ServerLevel level, companion fake, CompoundTag parent) {
        CompoundTag state = parent.m_128469_(KEY);
        if (!state.m_128441_(SCENE)) return;
        CompoundTag scene = state.m_128469_(SCENE);
        seizure.pause(level, scene, fake);
        state.m_128379_("Cancelled", true);
        if (fake != null && fake.isImpostor() && scene.m_128403_("Impostor")
                && scene.m_128342_("Impostor").equals(fake.m_20148_())) {
            fake.m_21573_().m_26573_();
            fake.expression(state.m_128451_("Face"));
            fake.activity(activity.FOLLOW, 0);
        }
    }
}
