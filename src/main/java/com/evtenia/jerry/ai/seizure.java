/*
 * Runs a timed scene in which a kind-2 performer walks up to the impostor companion, grabs it at
 * CONTACT, carries it as a passenger until END, and then hides both of them. tick drives the scene
 * from the chapter's elapsed ticks and keeps its progress in the chapter tag under KEY. Copies of
 * that tag are stored on each entity and tied together by a random Token, so pause and recover can
 * undo or confirm the scene after a cancel or a reload. passengerOffset and passengerYaw turn the
 * sampled hold pose into where the carried dog is placed.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class seizure {
    /**
     * These are chapter ticks: the claim animation starts at START, the dog is seized at CONTACT,
     * and both entities are hidden at END, 14 ticks later.
     */
    public static final int START = 320, CONTACT = 334, END = 348;
    public static final String KEY = "PicklesClaim";

    /**
     * Stops pathing, aims the move control at the mob's own position at speed 0, and zeroes its
     * movement inputs. Horizontal velocity is cleared but vertical velocity is kept, so the mob
     * still falls.
     */
    static void still(Mob actor) {
        actor.m_21573_().m_26573_();
        actor.m_21566_().m_6849_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 0);
        actor.m_7910_(0);
        actor.m_21570_(0);
        actor.m_21564_(0);
        actor.m_20334_(0, actor.m_20184_().f_82480_, 0);
    }

    private seizure() {}

    /**
     * Skipped while the dog rides something or is invisible. The first call records the dog's body
     * yaw in the scene, and every later call turns the dog back to that yaw so it holds still for
     * the grab.
     */
    private static void steady(companion fake, CompoundTag scene) {
        if (fake.m_20159_() || fake.m_20145_()) return;
        still(fake);
        if (!scene.m_128441_("DogYaw")) scene.m_128350_("DogYaw", fake.f_20883_);
        float yaw = scene.m_128457_("DogYaw");
        fake.m_146922_(yaw);
        fake.f_20883_ = yaw;
    }

    /**
     * Tests standing spots using a throwaway kind-2 performer. It tries rings of radius 4, 6 and 8
     * at 16 angles 22.5 degrees apart (index 4 at radius 4 gives offset 4,0), at the dog's level,
     * one above and one below. A spot is returned only if it has a sturdy floor, no collision and
     * no fluid, and a path from it can reach the dog. Otherwise the result is null.
     */
    static BlockPos entrance(ServerLevel level, companion fake) {
        performer ghost = jerry.STORY_ACTOR.get().m_20615_(level);
        if (ghost == null) return null;
        ghost.kind(performer.PICKLES);
        for (int radius : new int[]{4, 6, 8}) for (int index = 0; index < 16; index++) {
            int x = (int) Math.round(Math.sin(index * Math.PI / 8) * radius);
            int z = (int) Math.round(Math.cos(index * Math.PI / 8) * radius);
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos pos = fake.m_20183_().m_7918_(x, dy, z);
                if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                        || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) continue;
                ghost.m_146884_(Vec3.m_82539_(pos));
                ghost.m_6853_(true);
                if (!level.m_45786_(ghost) || !level.m_6425_(pos).m_76178_()) continue;
                Path path = ghost.m_21573_().m_6570_(fake, 1);
                if (path != null && path.m_77403_()) return pos;
            }
        }
        return null;
    }

    public static Vec3 passengerOffset(float dogYaw, float partialTick) {
        // Puts the dog's origin where its neck, turned to passengerYaw, meets the palm, then drops
        // it 0.95. tick uses the same 0.95 in the other direction when it measures the neck.
        return palm(dogYaw, partialTick).m_82546_(neck(passengerYaw(dogYaw, partialTick))).m_82520_(0, -.95, 0);
    }

    public static float passengerYaw(float dogYaw, float partialTick) {
        Vec3 hold = captor.sample(partialTick);
        // Adds the hold vector's heading to the dog's yaw, using the same atan2(-x, z) convention
        // as the yaw stored in tick.
        return dogYaw + (float) Math.toDegrees(Math.atan2(-hold.f_82479_, hold.f_82481_));
    }

    private static Vec3 palm(float dogYaw, float partialTick) {
        // Turns the hold point from the pose's own frame into world axes, rotating about the
        // vertical by 180 minus the yaw.
        return captor.sample(partialTick).m_82524_((float) Math.toRadians(180 - dogYaw));
    }

    private static Vec3 neck(float dogYaw) {
        return inspection.NECK_SURFACE.m_82524_((float) Math.toRadians(180 - dogYaw));
    }

    /**
     * True only while the impostor rides this actor, the dog's tag names this actor, the dog is
     * not yet hidden, its pose is 8, and its action revision still equals the one saved when it
     * was seized.
     */
    public static boolean holding(performer actor, companion dog) {
        CompoundTag scene = dog.getPersistentData().m_128469_(KEY);
        return dog.isImpostor() && scene.m_128403_("Actor") && scene.m_128342_("Actor").equals(actor.m_20148_())
                && !scene.m_128471_("Hidden") && dog.m_20202_() == actor && dog.scenePose() == climax.CAPTIVE
                && dog.actionRevision == scene.m_128454_("Revision");
    }

    static void tick(ServerLevel level, CompoundTag chapter, performer actor, companion fake, int t) {
        // The scene does nothing before tick 270. From then on, an invalid actor and dog pair
        // cancels the scene through pause.
        if (t < 270 || actor == null) return;
        if (!validPair(level, chapter, actor, fake)) {
            pause(level, chapter, fake);
            return;
        }

        CompoundTag scene = chapter.m_128469_(KEY);
        // The first valid tick creates the scene: a fresh Token, both UUIDs, the dimension, and
        // the yaw from the actor to the dog. With the dog 1 block toward -x, atan2(1, 0) gives 90
        // degrees.
        if (!scene.m_128403_("Token")) {
            scene.m_128362_("Token", UUID.randomUUID());
            scene.m_128362_("Actor", actor.m_20148_());
            scene.m_128362_("Dog", fake.m_20148_());
            scene.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            Vec3 dogDirection = fake.m_20182_().m_82546_(actor.m_20182_());
            scene.m_128350_("Yaw", (float) Math.toDegrees(Math.atan2(-dogDirection.f_82479_, dogDirection.f_82481_)));
            chapter.m_128365_(KEY, scene);
        }
        // A cancelled scene, or one started with a different pair, never resumes. The actor just
        // stands and plays the threat animation from START.
        if (scene.m_128471_("Cancelled") || !samePair(scene, actor, fake)) {
            still(actor);
            if (t >= START) actor.performance("threat", t - 251);
            return;
        }

        float yaw = scene.m_128457_("Yaw");
        steady(fake, scene);
        face(actor, yaw);
        if (t < START) {
            // The target is where the actor must stand so that its palm, in the hold pose at frame
            // 14, meets the dog's neck. error is the squared horizontal distance to it, so forming
            // means within about 0.16 blocks.
            Vec3 target = fake.m_20182_().m_82549_(neck(fake.f_20883_)).m_82546_(palm(yaw, 14F));
            double error = actor.m_20182_().m_82546_(target).m_165925_();
            boolean forming = error < .025;
            if (t > 318 || forming) still(actor);
            else {
                // Within 3 blocks (squared 9) and in sight, the actor is nudged straight at the
                // target, up to 0.065 per tick. The nudge happens only if the moved box, lowered
                // by 0.15, touches some collision, so the actor does not step off an edge.
                if (error < 9 && actor.m_142582_(fake)) {
                    still(actor);
                    Vec3 move = target.m_82546_(actor.m_20182_()).m_82542_(1, 0, 1);
                    Vec3 step = move.m_82541_().m_82490_(Math.min(move.m_82553_(), .065));
                    AABB box = actor.m_20191_().m_82383_(step).m_82386_(0, -.15, 0);
                    if (level.m_186434_(actor, box).iterator().hasNext()) {
                        actor.m_20334_(0, actor.m_20184_().f_82480_, 0);
                        actor.m_6478_(MoverType.SELF, step);
                    }
                } else if (t % 4 == 2 || actor.m_21573_().m_26571_())
                    actor.m_21573_().m_26519_(target.f_82479_, fake.m_20186_(), target.f_82481_, .85);
                actor.clip("walk");
            }
            // The threat animation starts once the actor is in place or after tick 318. Its frame
            // is t - 251, so that frame is 69 at START.
            if (forming || t > 318) actor.performance("threat", t - 251);
            return;
        }

        still(actor);
        // The claim frame runs from 0 at START and stays at 28 from END onward.
        actor.performance("claim", Math.min(28, t - START));
        if (t == CONTACT) {
            Vec3 palm = actor.m_20182_().m_82549_(palm(yaw, 14F));
            Vec3 neck = fake.m_20182_().m_82549_(neck(fake.f_20883_)).m_82520_(0, .95, 0);
            Vec3 held = actor.m_20182_().m_82549_(passengerOffset(yaw, 14F));
            // The grab goes ahead only if the dog rides nothing, is within 2.2 blocks and in
            // sight, the palm is within 0.7 of the neck, and the dog's box moved to the held spot
            // is free of collision. The box is shrunk by 1E-5 so that faces which only touch do
            // not count.
            if (fake.m_20159_() || actor.m_20280_(fake) > 2.2 * 2.2 || palm.m_82557_(neck) > .7 * .7
                    || !actor.m_142582_(fake) || !level.m_45756_(fake,
                            fake.m_20191_().m_82383_(held.m_82546_(fake.m_20182_())).m_82406_(1E-5))) {
                pause(level, chapter, fake);
                actor.performance("threat", t - 251);
                return;
            }
            // The copy also saves whether the dog was invisible. release uses it to put the dog
            // back.
            CompoundTag actorState = record(scene, fake);
            // Save the dog's exact position and state so release can restore them.
            actorState.m_128356_("Ground", fake.m_20183_().m_121878_());
            actorState.m_128347_("X", fake.m_20185_());
            actorState.m_128347_("Y", fake.m_20186_());
            actorState.m_128347_("Z", fake.m_20189_());
            actorState.m_128405_("Pose", fake.scenePose());
            actorState.m_128405_("Activity", fake.activity().ordinal());
            actorState.m_128405_("ActionTicks", fake.actionTicks);
            actorState.m_128356_("Revision", fake.actionRevision);
            // Riding is forced. If it still fails, the scene is cancelled before any tag is
            // written to the dog.
            if (!fake.m_7998_(actor, true)) {
                pause(level, chapter, fake);
                return;
            }
            // The tag goes on the dog only after it is riding, so release never restores a dog
            // that was never lifted.
            fake.getPersistentData().m_128365_(KEY, actorState);
            still(fake);
            fake.m_6710_(null);
            fake.scenePose(climax.CAPTIVE);
            fake.activity(activity.IDLE, 0);
            // Fall distance is cleared so that being carried or put down does no fall damage.
            fake.f_19789_ = 0;
            scene.m_128379_("Captured", true);
        }
        // While carrying, anything that breaks holding, such as a dismount or a new action
        // revision, cancels the scene and puts the dog back.
        if (t > CONTACT && t <= END && !holding(actor, fake)) {
            pause(level, chapter, fake);
            return;
        }
        // release has to run before hide. The dog's tag is not yet Hidden, so release puts it back
        // on the ground. hide then writes a new Hidden tag that keeps both entities invisible.
        if (t == END && scene.m_128471_("Captured")) {
            release(fake);
            hide(fake, scene);
            hide(actor, scene);
            scene.m_128379_("Hidden", true);
        }
    }

    private static void face(performer actor, float yaw) {
        actor.m_146922_(yaw);
        actor.f_20885_ = yaw;
        actor.f_20883_ = yaw;
    }

    private static boolean validPair(ServerLevel level, CompoundTag chapter, performer actor, companion fake) {
        // Needs the ARRIVAL stage, a living kind-2 actor and a living impostor dog in this level,
        // and UUIDs in the chapter that match both of them.
        return chapter.m_128451_("Stage") == intrigue.Stage.ARRIVAL.ordinal() && actor.m_6084_()
                && actor.kind() == performer.PICKLES && actor.m_9236_() == level && fake != null && fake.m_6084_()
                && fake.isImpostor() && fake.m_9236_() == level && chapter.m_128403_("Pickles")
                && chapter.m_128342_("Pickles").equals(actor.m_20148_())
                && chapter.m_128403_("Impostor") && chapter.m_128342_("Impostor").equals(fake.m_20148_());
    }

    private static boolean samePair(CompoundTag scene, performer actor, companion fake) {
        return scene.m_128403_("Actor") && scene.m_128342_("Actor").equals(actor.m_20148_())
                && scene.m_128403_("Dog") && scene.m_128342_("Dog").equals(fake.m_20148_());
    }

    private static CompoundTag record(CompoundTag scene, Entity actor) {
        // Copies the whole scene tag and adds the entity's current invisibility, so each entity
        // can later be returned to its own state.
        CompoundTag copy = scene.m_6426_();
        copy.m_128379_("Invisible", actor.m_20145_());
        return copy;
    }

    private static void hide(Entity actor, CompoundTag scene) {
        CompoundTag state = record(scene, actor);
        state.m_128379_("Hidden", true);
        actor.getPersistentData().m_128365_(KEY, state);
        actor.m_6842_(true);
    }

    /**
     * Does nothing if the scene never began. Otherwise it marks the scene Cancelled, which is
     * permanent, stops the actor, and restores each entity only if it still carries this scene's
     * Token.
     */
    static void pause(ServerLevel level, CompoundTag chapter, companion fake) {
        CompoundTag scene = chapter.m_128469_(KEY);
        if (!scene.m_128403_("Token")) return;
        scene.m_128379_("Cancelled", true);
        if (chapter.m_128403_("Pickles") && level.m_8791_(chapter.m_128342_("Pickles"))
                instanceof performer actor) {
            still(actor);
            if (sameToken(actor, scene)) releaseHidden(actor);
        }
        if (fake != null && sameToken(fake, scene)) release(fake);
    }

    private static boolean sameToken(Entity actor, CompoundTag scene) {
        CompoundTag current = actor.getPersistentData().m_128469_(KEY);
        return current.m_128403_("Token") && scene.m_128403_("Token")
                && current.m_128342_("Token").equals(scene.m_128342_("Token"));
    }

    /**
     * Checks an entity's stored tag against the chapter. sameClaim holds only while the story is
     * enabled and the chapter is still at ARRIVAL with matching dimensions, Token and UUIDs, the
     * entity's own UUID fits its role, and the scene is not cancelled.
     */
    public static void recover(Entity actor) {
        CompoundTag state = actor.getPersistentData().m_128469_(KEY);
        if (!state.m_128403_("Token") || !(actor.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag chapter = apparition.claimState(actor);
        // If no chapter is found for the entity, the chapter is taken from the server-wide saved
        // data instead.
        if (chapter == null) chapter = intrigue.get(level.m_7654_()).m_7176_(new CompoundTag());
        CompoundTag scene = chapter.m_128469_(KEY);
        boolean sameClaim = (config.STORY.get())
                && chapter.m_128451_("Stage") == intrigue.Stage.ARRIVAL.ordinal()
                && state.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                && chapter.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                && scene.m_128403_("Token")
                && scene.m_128342_("Token").equals(state.m_128342_("Token"))
                && chapter.m_128403_("Pickles") && state.m_128403_("Actor") && scene.m_128403_("Actor")
                && chapter.m_128342_("Pickles").equals(state.m_128342_("Actor"))
                && scene.m_128342_("Actor").equals(state.m_128342_("Actor"))
                && chapter.m_128403_("Impostor") && state.m_128403_("Dog") && scene.m_128403_("Dog")
                && chapter.m_128342_("Impostor").equals(state.m_128342_("Dog"))
                && scene.m_128342_("Dog").equals(state.m_128342_("Dog"))
                && actor.m_20148_().equals(state.m_128342_(actor instanceof companion ? "Dog" : "Actor"))
                && !scene.m_128471_("Cancelled");
        // Entities hidden by a matching scene stay hidden.
        if (sameClaim && state.m_128471_("Hidden") && scene.m_128471_("Hidden")) actor.m_6842_(true);

        if (actor instanceof companion dog) {
            // A companion that is no longer the impostor just drops its tag.
            if (!dog.isImpostor()) {
                dog.getPersistentData().m_128473_(KEY);
                return;
            }
            // A dog that is carried mid-scene (between CONTACT and END) keeps its state. Any dog
            // that is neither carried nor properly hidden is put back through release.
            boolean heldPose = dog.m_20202_() instanceof performer rider && holding(rider, dog)
                    && sameClaim && chapter.m_128451_("Elapsed") > CONTACT
                    && chapter.m_128451_("Elapsed") <= END && validPair(level, chapter, rider, dog);
            if (!(sameClaim && state.m_128471_("Hidden") && scene.m_128471_("Hidden")) && !heldPose)
                release(dog);
        } else if (!sameClaim || !scene.m_128471_("Hidden")) {
            // completed marks a hidden kind-2 actor from a finished, captured scene that the
            // chapter no longer names as Pickles. That actor is made visible again, loses its tag
            // and is then discarded.
            boolean completed = actor instanceof performer pickles && pickles.kind() == performer.PICKLES
                    && state.m_128471_("Hidden") && scene.m_128471_("Hidden")
                    && scene.m_128471_("Captured") && chapter.m_128451_("Stage") == intrigue.Stage.COMPLETE.ordinal()
                    && state.m_128403_("Actor") && state.m_128342_("Actor").equals(actor.m_20148_())
                    && scene.m_128403_("Actor") && scene.m_128342_("Actor").equals(actor.m_20148_())
                    && state.m_128403_("Dog") && scene.m_128403_("Dog")
                    && state.m_128342_("Dog").equals(scene.m_128342_("Dog"))
                    && scene.m_128403_("Token") && scene.m_128342_("Token").equals(state.m_128342_("Token"))
                    && state.m_128461_("Dimension").equals(actor.m_9236_().m_46472_().m_135782_().toString())
                    && state.m_128461_("Dimension").equals(scene.m_128461_("Dimension"))
                    && state.m_128461_("Dimension").equals(chapter.m_128461_("Dimension"))
                    && (!chapter.m_128403_("Pickles") || !chapter.m_128342_("Pickles").equals(actor.m_20148_()));
            releaseHidden(actor);
            if (completed) actor.m_146870_();
        }
    }

    private static void releaseHidden(Entity actor) {
        CompoundTag state = actor.getPersistentData().m_128469_(KEY);
        // Invisibility is restored only if this code hid the entity and it is still invisible. The
        // tag is removed in every case.
        if (state.m_128471_("Hidden") && actor.m_20145_()) actor.m_6842_(state.m_128471_("Invisible"));
        actor.getPersistentData().m_128473_(KEY);
    }

    static void release(companion fake) {
        if (fake == null || !fake.isImpostor()) return;
        CompoundTag scene = fake.getPersistentData().m_128469_(KEY);
        if (!scene.m_128403_("Token")) return;
        // A hidden dog only needs its visibility restored. Its position was already restored at
        // END.
        if (scene.m_128471_("Hidden")) {
            releaseHidden(fake);
            return;
        }
        boolean sameWorld = scene.m_128461_("Dimension").equals(fake.m_9236_().m_46472_().m_135782_().toString());
        boolean sameRider = fake.m_20202_() != null && scene.m_128403_("Actor")
                && scene.m_128342_("Actor").equals(fake.m_20202_().m_20148_());
        boolean sameBody = fake.scenePose() == climax.CAPTIVE && fake.actionRevision == scene.m_128454_("Revision");
        // If the dog still rides the actor but its body has changed since it was seized, it is
        // dismounted without restoring its pose or position.
        if (sameRider && !sameBody) fake.m_8127_();
        // Restores the saved pose and activity only if the dog is in the same dimension,
        // unchanged, and either rides the actor or rides nothing. An out-of-range activity ordinal
        // is skipped.
        if (sameWorld && sameBody && (sameRider || !fake.m_20159_())) {
            fake.m_8127_();
            fake.scenePose(scene.m_128451_("Pose"));
            int activityOrdinal = scene.m_128451_("Activity");
            if (activityOrdinal >= 0 && activityOrdinal < activity.values().length)
                fake.activity(activity.values()[activityOrdinal], scene.m_128451_("ActionTicks"));
            fake.f_19789_ = 0;
            fake.m_20256_(Vec3.f_82478_);
            ServerLevel level = (ServerLevel) fake.m_9236_();
            BlockPos old = BlockPos.m_122022_(scene.m_128454_("Ground"));
            Vec3 exact = new Vec3(scene.m_128459_("X"), scene.m_128459_("Y"), scene.m_128459_("Z"));
            boolean support = level.m_46805_(old) && level.m_6857_().m_61937_(old)
                    && level.m_8055_(old.m_7495_()).m_60783_(level, old.m_7495_(), Direction.UP) && level.m_6425_(old).m_76178_();
            // The dog returns to its exact saved position only if the saved block is loaded,
            // inside the border, has a sturdy floor and no fluid, and the dog's box fits there.
            // Otherwise it goes to recovery.safePlace near that block, then near its owner. If all
            // of these fail it stays where it is.
            boolean canFit = support && level.m_45756_(fake, fake.m_20191_().m_82383_(exact.m_82546_(fake.m_20182_())));
            BlockPos replacement = canFit ? null : recovery.safePlace(level, old, fake);
            if (!canFit && replacement == null && fake.m_269323_() != null)
                replacement = recovery.safePlace(level, fake.m_269323_().m_20183_(), fake);
            if (canFit) fake.m_6021_(exact.f_82479_, exact.f_82480_, exact.f_82481_);
            else if (replacement != null) fake.m_6021_(replacement.m_123341_() + .5,
                    replacement.m_123342_(), replacement.m_123343_() + .5);
        } else if (!sameWorld && sameBody && !fake.m_20159_()) fake.scenePose(scene.m_128451_("Pose"));
        // The tag is always removed, so a second call does nothing.
        fake.getPersistentData().m_128473_(KEY);
    }
}
