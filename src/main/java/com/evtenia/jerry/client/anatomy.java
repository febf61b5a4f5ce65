/*
 * Poses the companion's geometry model every frame. After the stock keyframe animation runs, bone
 * rotations, positions, scales and visibility are rewritten by hand. setCustomAnimations calls
 * applyPose, which runs the base animation and then picks at most one scene pose in a fixed
 * priority order. Each scene pose zeroes the bones in RESCUE_BONES, writes its own angles in
 * degrees through rescueRotation, plants the root and ends with resetStateChanges on those bones.
 * Otherwise jaw, tongue, root and tail are adjusted and the head eases toward the look target
 * using a per-entity Look in a weak map. Helpers rebuild a bone's matrix chain so the root or an
 * arm can be moved until a measured point lands on a target.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.ai.acclimation;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.aftercare;
import com.evtenia.jerry.ai.awakening;
import com.evtenia.jerry.ai.captivity;
import com.evtenia.jerry.ai.carrying;
import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.clutch;
import com.evtenia.jerry.ai.comfort;
import com.evtenia.jerry.ai.company;
import com.evtenia.jerry.ai.cuddling;
import com.evtenia.jerry.ai.distortion;
import com.evtenia.jerry.ai.doubles;
import com.evtenia.jerry.ai.fatigue;
import com.evtenia.jerry.ai.footing;
import com.evtenia.jerry.ai.gestures;
import com.evtenia.jerry.ai.innocence;
import com.evtenia.jerry.ai.inspection;
import com.evtenia.jerry.ai.mourning;
import com.evtenia.jerry.ai.nodding;
import com.evtenia.jerry.ai.perching;
import com.evtenia.jerry.ai.petting;
import com.evtenia.jerry.ai.pointing;
import com.evtenia.jerry.ai.reclining;
import com.evtenia.jerry.ai.rivalry;
import com.evtenia.jerry.ai.rummaging;
import com.evtenia.jerry.ai.scouting;
import com.evtenia.jerry.ai.toss;
import com.evtenia.jerry.ai.toy;
import com.evtenia.jerry.ai.traverse;
import com.evtenia.jerry.ai.unease;
import com.evtenia.jerry.ai.witness;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.cub;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.cache.object.GeoCube;
import com.evtenia.jerry.internal.animation.cache.object.GeoQuad;
import com.evtenia.jerry.internal.animation.cache.object.GeoVertex;
import com.evtenia.jerry.internal.animation.constant.DataTickets;
import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.evtenia.jerry.internal.animation.core.animation.AnimationState;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;
import com.evtenia.jerry.internal.animation.model.GeoModel;
import com.evtenia.jerry.internal.animation.model.data.EntityModelData;
import com.evtenia.jerry.internal.animation.util.RenderUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Model for companion entities. All per-frame work enters through setCustomAnimations, and the
 * looks map is the only state kept between frames.
 */
public final class anatomy extends GeoModel<companion> {
    /**
     * Smoothed head pose per entity. The weak keys let an entry go once nothing else holds the
     * entity. Every scene-pose branch in applyPose removes the entry, so the next time the look
     * path runs the head starts straight at its target instead of easing from a stale angle.
     */
    private final Map<companion, Look> looks = new WeakHashMap<>();

    /**
     * pose holds the last smoothed head angles in degrees, and frame holds the System.nanoTime
     * reading taken when they were computed. pose is null until the first look frame after the
     * entry is created.
     */
    private static final class Look {
        nodding pose;
        long frame;
    }

    /**
     * The same model resource is returned for every entity; the entity argument is ignored.
     */
    @Override
    public ResourceLocation getModelResource(companion entity) {
        return assets.model(false);
    }

    /**
     * The texture is the only resource chosen per entity, delegated to irises.
     */
    @Override
    public ResourceLocation getTextureResource(companion entity) {
        return irises.texture(entity);
    }

    /**
     * One shared animation file for all companions.
     */
    @Override
    public ResourceLocation getAnimationResource(companion entity) {
        return assets.animations();
    }

    /**
     * Runs applyPose and then applies overrides that must beat whatever pose it chose. First come
     * the head visibility for scene pose 32 and a fixed head roll while witness reports looking.
     * After that a menu wag on the tail, then a full tail rewrite for entities that do not respond
     * to voice. Because these blocks run in this order, the last tail block wins whenever both
     * tail conditions hold.
     */
    @Override
    public void setCustomAnimations(companion entity, long instanceId, AnimationState<companion> state) {
        // Head visibility is set before applyPose. applyPose later unhides body and limb bones but
        // never the head, so a head hidden here for scene pose 32 stays hidden for the frame, and
        // any other pose value shows it again. Children are toggled with it so ears, jaw and
        // tongue follow.
        CoreGeoBone breath = getAnimationProcessor().getBone("head");

        if (breath != null) {

            boolean hidden = entity.scenePose() == 32;

            breath.setHidden(hidden);
            breath.setChildrenHidden(hidden);
        }

        applyPose(entity, instanceId, state);

        // Runs after applyPose, so it replaces any roll from look smoothing or a scene pose.
        // Math.PI / 15 is 12 degrees.
        if (witness.looking(entity)) {
            CoreGeoBone head = getAnimationProcessor().getBone("head");

            if (head != null) {
                head.setRotZ((float) Math.PI / 15);
                head.resetStateChanges();
            }
        }

        // A persistent-data flag read through m_128471_ under the key "JerryMenuWag" makes the
        // tail swing on the Y axis. The swing is driven by the entity tick f_19797_ plus the
        // partial tick, so it keeps moving smoothly between ticks.
        if (entity.getPersistentData().m_128471_("JerryMenuWag")) {
            CoreGeoBone tail = getAnimationProcessor().getBone("tail");

            if (tail != null) {
                tail.setRotY(Mth.m_14031_((entity.f_19797_ + state.getPartialTick()) * 0.9F) * 0.6F);
                tail.resetStateChanges();
            }
        }

        // For entities that do not respond to voice the tail is rebuilt every frame, whatever the
        // animation or menu wag wrote. Y follows acclimation's curve in degrees only during
        // quietRest and is otherwise 0. Z is always cleared.
        if (!entity.respondsToVoice()) {
            CoreGeoBone tail = getAnimationProcessor().getBone("tail");

            if (tail != null) {
                tail.setRotY(entity.quietRest() ? acclimation.tail(entity.f_19797_ + state.getPartialTick()) * 0.017453292F : 0.0F);
                tail.setRotZ(0.0F);

                // X tilt is written only for scene pose 0 on a non-monster. An active puppy
                // interaction (tick at least 0) scales 30 degrees by petting's seated weight.
                // Otherwise UPRIGHT gives 80, STAY gives 30 and any other activity gives 0. For
                // example STAY gives 30 × 0.017453292 ≈ 0.524 radians.
                if (entity.scenePose() == 0 && !entity.monster()) {
                    tail.setRotX((entity.puppyInteractionTick() >= 0 ? 30.0F * petting.sample(entity.puppyInteractionTick() + state.getPartialTick()).seated()
                            : entity.activity() == activity.UPRIGHT ? 80 : entity.activity() == activity.STAY ? 30 : 0) * 0.017453292F);
                }

                tail.resetStateChanges();
            }
        }
    }

    /**
     * Runs the base animation, restores values that scene poses change, then hands control to the
     * first matching scene pose, or otherwise applies the free-roam adjustments and head look.
     * Each scene-pose branch returns right away after removing the Look entry, so the look
     * smoothing and tail wag at the end run only when no branch matched.
     */
    private void applyPose(companion entity, long instanceId, AnimationState<companion> state) {
        super.setCustomAnimations(entity, instanceId, state);

        // strangePose stretches the head Y scale and the body and upperbody1 Z scales. These
        // resets run every frame so a stretch cannot carry into any pose that follows scene pose
        // 25.
        CoreGeoBone top = getAnimationProcessor().getBone("head");

        if (top != null) {
            top.setScaleY(1.0F);
        }

        for (String name : new String[] {"body", "upperbody1"}) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.setScaleZ(1.0F);
            }
        }

        // hidingPose and rummagingPose hide these bones. Unhiding them here every frame means they
        // reappear as soon as those poses end. Only GeoBone instances are touched.
        for (String name : new String[] {"body", "upperbody1", "leg1", "leg2", "leftarm",
                "rightarm", "eblow", "rightelbow", "knee1", "knee2", "tail"}) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone instanceof GeoBone part) {
                part.setHidden(false);
                part.setChildrenHidden(false);
            }
        }

        // Order sets priority. Being carried by a tom whose maulTick is positive beats every scene
        // pose. Then come tussle (24), distortion and captivity codes, hiding (2), rummaging (18),
        // traverse poses, carry (12, 13), recovery (14, 15, 32), skull play (5), captive (8, 9)
        // and resource guide (10, 11), then puppy petting, grief and plea, shore, bed and bedside
        // poses. Monsters skip the branches that test monster().
        if (!entity.monster() && entity.m_20197_().stream().anyMatch(mount -> mount instanceof tom cat && cat.maulTick() > 0)) {
            pinnedPose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        // Non-monsters in pose 24 stop here, so the pose-24 head target further down is reached
        // only when monster() is true.
        if (entity.scenePose() == 24 && !entity.monster()) {
            tusslePose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (distortion.owns(entity.scenePose()) && !entity.monster()) {
            strangePose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (captivity.owns(entity.scenePose()) && !entity.monster()) {
            domainPose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == 2) {
            hidingPose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == rummaging.POSE) {
            rummagingPose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (traverse.activePose(entity.scenePose())) {
            rescuePose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == 12 || entity.scenePose() == 13) {
            carryPose(entity, state);
            looks.remove(entity);
            return;
        }

        // Pose 32 lands here as well as 14; it shares the collapsed branch in recoveringPose, and
        // its head was already hidden by setCustomAnimations.
        if (entity.scenePose() == fatigue.COLLAPSED || entity.scenePose() == gestures.RETURN_RITUAL || entity.scenePose() == 32) {
            recoveringPose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == toy.UPRIGHT_POSE) {
            skullPlayPose(entity, state);
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == climax.CAPTIVE || entity.scenePose() == inspection.RELEASING) {
            captivePose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == scouting.ORE_POINTING || entity.scenePose() == scouting.TREE_POINTING) {
            resourceGuidePose(entity, state);
            looks.remove(entity);
            return;
        }

        // Any puppy interaction tick of 0 or more takes over the whole body, ahead of grief, plea
        // and the shore and bed poses.
        if (entity.puppyInteractionTick() >= 0) {
            puppyPetPose(entity, state);
            looks.remove(entity);
            return;
        }

        // Grief and plea only apply in scene pose 0 on a non-monster whose ordinaryFace is false.
        // Grief is tested first, so it wins when both ticks are running.
        if (entity.griefTick() >= 0 && !entity.ordinaryFace() && !entity.monster() && entity.scenePose() == 0) {
            grievingPose(entity, instanceId, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.pleaTick() >= 0 && !entity.ordinaryFace() && !entity.monster() && entity.scenePose() == 0) {
            pleadingPose(entity, instanceId, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        // Scene poses 21 and 23 are only used by non-impostors. Pose 22 is used by both, and
        // cuddling receives isImpostor so the two can differ.
        if (!entity.isImpostor() && entity.scenePose() == company.POSE) {
            shoreCompanionPose(entity, state.getPartialTick());
            looks.remove(entity);
            return;
        }

        if (entity.scenePose() == cuddling.POSE) {
            sharedBedPose(entity, state);
            looks.remove(entity);
            return;
        }

        if (!entity.isImpostor() && entity.scenePose() == perching.POSE) {
            bedsidePose(entity, instanceId, state);
            looks.remove(entity);
            return;
        }

        // The impostor shore rest requires the UPRIGHT activity, scene pose 0, a running
        // shoreRestTick and funnyTick at exactly 0, so the funny sequence below always takes
        // priority.
        if (entity.isImpostor() && entity.shoreRestTick() >= 0 && entity.scenePose() == 0
                && entity.activity() == activity.UPRIGHT && !entity.monster()
                && entity.funnyTick() == 0) {
            shoreRestPose(entity, state);
            looks.remove(entity);
            return;
        }

        // The tongue is shown only once funnyTick reaches 110. At 0 it stays hidden, because the
        // check is tick < 110.
        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(entity.funnyTick() < 110);
        }

        // While funnyTick is positive, tongue, tongue_tip and jaw are driven from one phase, tick
        // × 0.68, with offsets +0.80 and −0.70. The offsets make the three parts lag each other
        // instead of moving in step.
        if (entity.funnyTick() > 0) {

            float tick = entity.funnyTick() + state.getPartialTick();
            float lick = Mth.m_14031_(tick * 0.68F);

            if (tongue != null) {
                tongue.setRotX(0.20F + 0.32F * lick);
                tongue.setPosZ(-0.60F - 0.65F * Mth.m_14031_(tick * 0.68F + 0.80F));
            }

            CoreGeoBone tip = getAnimationProcessor().getBone("tongue_tip");

            if (tip != null) {
                tip.setRotX(0.35F + 0.55F * Mth.m_14031_(tick * 0.68F - 0.70F));
            }

            CoreGeoBone mouth = getAnimationProcessor().getBone("jaw");

            if (mouth != null) {
                // Before tick 110 the jaw holds slightly open at 0.16 radians. From 110, when the
                // tongue appears, it opens to 0.32 and moves with the lick.
                mouth.setRotX(tick < 110.0F ? 0.16F : 0.32F + 0.12F * lick);
            }

            CoreGeoBone root = getAnimationProcessor().getBone("group");

            float roll = 0.0F;

            if (root instanceof GeoBone bone) {

                // The body roll runs only while tick is between 124 and 186 (124 + 62). progress
                // is 0 at tick 124, 0.5 at 155 and 1 at 186. Outside that window the roll is
                // exactly 0. Inside it, the second m_14031_ factor on progress × π shapes the
                // overall size of the two-cycle wobble.
                float progress = Math.max(0.0F, Math.min(1.0F, (tick - 124.0F) / 62.0F));

                roll = progress <= 0.0F || progress >= 1.0F ? 0.0F
                        : Mth.m_14031_(progress * 6.2831855F * 2.0F) * 2.25F * Mth.m_14031_(progress * (float) Math.PI);

                bone.setRotZ(roll);
                // The root shifts sideways by 4.5 units times m_14031_ of the roll, so the body
                // moves over as it tips.
                bone.setPosX(Mth.m_14031_(roll) * 4.5F);
                // plant runs after the roll and shift so it works on the final root transform. The
                // result is then written into the root's snapshot by rememberRootRotation.
                grounding.plant(bone);
                rememberRootRotation(entity, instanceId, bone);
            }

            // The funny sequence ends the method here, so the mouth, stay, roll and look code
            // below never runs during it.
            looks.remove(entity);
            return;
        }

        // Jaw overrides apply only outside the SPEAK, CHEST and ATTACK activities and for
        // non-monsters. Their precedence is a Salmon in m_20197_, then carrying a bone, then being
        // petted, then resting activities set to 0. Any other activity keeps the animated jaw.
        CoreGeoBone mouth = getAnimationProcessor().getBone("jaw");

        if (mouth != null && !entity.monster() && entity.activity() != activity.SPEAK &&
            entity.activity() != activity.CHEST && entity.activity() != activity.ATTACK) {

            if (entity.m_20197_().stream().anyMatch(mount -> mount instanceof Salmon)) {
                mouth.setRotX(0.14F);
            }

            else if (entity.carriesBone()) {
                // Math.sin keeps this between 0.10 − 0.09 = 0.01 and 0.10 + 0.09 = 0.19 radians,
                // following the animation tick.
                mouth.setRotX(0.10F + 0.09F * (float) Math.sin(state.getAnimationTick() * 0.80D));
            }

            else if (entity.petted()) {
                mouth.setRotX(0.10F);
            }

            else if (entity.activity() == activity.IDLE || entity.activity() == activity.FOLLOW
                    || entity.activity() == activity.STAY
                    || entity.activity() == activity.LISTEN || entity.activity() == activity.REST
                    || entity.activity() == activity.WATCH) {
                mouth.setRotX(0.0F);
            }
        }

        CoreGeoBone chest = getAnimationProcessor().getBone("body");

        // In STAY both arms take the negative of the body bone's X rotation. A body pitched 0.3
        // radians gives each arm −0.3.
        if (entity.activity() == activity.STAY && chest != null) {

            for (String name : new String[] {"leftarm", "rightarm"}) {
                CoreGeoBone arm = getAnimationProcessor().getBone(name);

                if (arm != null) {
                    arm.setRotX(-chest.getRotX());
                }
            }
        }

        // The root is planted for ordinary activities. ROLL and ATTACK are left out, and ROLL is
        // handled with plantRolled below.
        if (!entity.monster() && entity.activity() != activity.ROLL && entity.activity() != activity.ATTACK) {

            CoreGeoBone root = getAnimationProcessor().getBone("group");

            if (root instanceof GeoBone bone) {
                grounding.plant(bone);
            }
        }

        // During ROLL an impostor mirrors the animated root roll by negating Z. The rolled root is
        // then stored in its snapshot so the value survives into the next animation step.
        if (!entity.monster() && entity.activity() == activity.ROLL) {

            CoreGeoBone root = getAnimationProcessor().getBone("group");

            if (root instanceof GeoBone bone) {

                if (entity.isImpostor()) {
                    bone.setRotZ(-bone.getRotZ());
                }

                grounding.plantRolled(bone);

                rememberRootRotation(entity, instanceId, bone);
            }
        }

        // Only these seven activities get head tracking. For every other activity the Look entry
        // is dropped so tracking restarts fresh later.
        if (entity.activity() != activity.IDLE && entity.activity() != activity.FOLLOW
                && entity.activity() != activity.UPRIGHT
                && entity.activity() != activity.REST
                && entity.activity() != activity.WATCH
                && entity.activity() != activity.LISTEN && entity.activity() != activity.STAY) {
            looks.remove(entity);
            return;
        }

        CoreGeoBone head = getAnimationProcessor().getBone("head");
        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);

        // When the head bone or the entity model data is missing, the method returns but keeps any
        // existing Look, so smoothing resumes from it on the next frame that has data.
        if (head == null || model == null) {
            return;
        }

        // A new Look has a null pose, so its first frame snaps to the target below without easing.
        Look look = looks.computeIfAbsent(entity, ignored -> new Look());
        long frame = System.nanoTime();
        // The base target comes from the renderer's head pitch and net yaw plus the petted flag.
        // The checks after it refine or replace it in a fixed order: watchful, sun watching, cave
        // guiding, hearing, then scene poses 20, 17 and 24.
        nodding target = nodding.target(model.headPitch(), model.netHeadYaw(), entity.petted());

        if (entity.watchfulGaze()) {
            target = target.watchful();
        }

        // Sun watching replaces the target outright with a 12-degree upward pitch and no yaw or
        // roll, so watchfulGaze has no effect in that case.
        if (entity.sunWatching()) {
            target = new nodding(-12.0F, 0.0F, 0.0F);
        }

        // Cave guiding also replaces the target: pitch 0, yaw bounded to ±170 through m_14036_,
        // and a roll of 32 degrees plus a slow oscillation of amplitude 5. The body bone gets a
        // small Z sway on a faster phase, 0.240 against 0.075.
        if (entity.caveGuiding()) {
            float tick = entity.f_19797_ + state.getPartialTick();
            target = new nodding(0.0F, Mth.m_14036_(model.netHeadYaw(), -170.0F, 170.0F),
                    32.0F + Mth.m_14031_(tick * 0.075F) * 5.0F);

            if (chest != null) {
                chest.setRotZ(Mth.m_14031_(tick * 0.240F) * 0.045F);
            }
        }

        // Listening reactions need all four conditions: hearing, cue 3, scene pose 0 and voice
        // response. The hearing flag is kept so the head snapshot can be refreshed after the head
        // angles are written.
        boolean hearing = entity.hearing() && entity.cue() == 3 && entity.scenePose() == 0 && entity.respondsToVoice();

        if (hearing) {

            float tick = cues.age(entity, state.getPartialTick());

            // The full attentive pose (head target, paw motion and head offset) is used only in
            // LISTEN while m_20072_ and m_20159_ are both false. Any other case keeps pitch and
            // yaw and only swaps in detailing's listening roll.
            if (entity.activity() == activity.LISTEN && !entity.m_20072_() && !entity.m_20159_()) {

                target = attentiveness.head(target, tick);

                Map<String, BoneSnapshot> snapshots = entity.getAnimatableInstanceCache()
                        .getManagerForId(instanceId).getBoneSnapshotCollection();

                attentiveness.paw(getAnimationProcessor().getBone("leftarm"),
                        getAnimationProcessor().getBone("eblow"),
                        snapshots.get("leftarm"), snapshots.get("eblow"), tick);

                // The head moves up 3/16 and forward 2.5 units, both scaled by
                // attentiveness.amount. At an amount of 1 that is 0.1875 units up and −2.5 units
                // on Z.
                head.setPosY(3.0F / 16.0F * attentiveness.amount(tick));
                head.setPosZ(-5.0F / 2.0F * attentiveness.amount(tick));
            } else {
                target = new nodding(target.pitch(), target.yaw(), detailing.listeningRoll(tick));
            }
        }

        if (entity.scenePose() == aftercare.POSE) {
            target = unease.apply(target, entity.scenePoseFrame(state.getPartialTick()));
        }

        // Scene pose 17 keeps pitch and yaw and replaces only the roll with doubles' head tilt for
        // the current scene frame.
        if (entity.scenePose() == doubles.PLEADING) {
            target = new nodding(target.pitch(), target.yaw(),
                    doubles.headTilt(entity.scenePoseFrame(state.getPartialTick())));
        }

        // Only monsters reach this with pose 24. The head is pitched −24 degrees, yaw is damped to
        // 60% and roll is cleared; a yaw of 30 becomes 18.
        if (entity.scenePose() == 24) {
            target = new nodding(-24.0F, target.yaw() * 0.6F, 0.0F);
        }

        // Easing uses real elapsed seconds from System.nanoTime, not game ticks. Two frames
        // 16,666,667 ns apart pass 0.0167 to approach, so the speed of the easing does not depend
        // on frame rate.
        look.pose = look.pose == null ? target : look.pose.approach(target, ((frame - look.frame) / 1_000_000_000.0F));
        look.frame = frame;

        CoreGeoBone upper = getAnimationProcessor().getBone("upperbody1");

        // The head pitch subtracts the combined X rotation of body and upperbody1 so the look
        // angle is not added on top of torso lean. For example, a 10-degree look (0.1745) with
        // body 0.2 and upper 0.1 gives a head rotX of −0.1255.
        float carriage = (chest == null ? 0.0F : chest.getRotX()) + (upper == null ? 0.0F : upper.getRotX());

        head.setRotX(look.pose.pitch() * 0.017453292F - carriage);
        head.setRotY(look.pose.yaw() * 0.017453292F);
        head.setRotZ(look.pose.roll() * 0.017453292F);

        // While a listening reaction is active, the head's final pose and offset are copied into
        // its bone snapshot.
        if (hearing) {
            rememberBedsidePose(head, entity.getAnimatableInstanceCache().getManagerForId(instanceId)
                    .getBoneSnapshotCollection().get("head"));
        }

        CoreGeoBone tail = getAnimationProcessor().getBone("tail");

        // The tail wags when the entity responds to voice and is either petted, or in a phase
        // below 5 with expression 3, 8, 9 or 16. Math.sin gives ±0.45 radians on the animation
        // tick.
        if (tail != null && entity.respondsToVoice()
                && (entity.petted() || entity.phase() < 5 && (entity.expression() == 3
                || entity.expression() == 8 || entity.expression() == 9 || entity.expression() == 16))) {
            tail.setRotY((float) Math.sin(state.getAnimationTick() * 0.70D) * 0.45F);
        }
    }

    /**
     * Copies the root bone's current rotation and offset into the snapshot stored under its own
     * name for this animation instance. The work is done by turning.remember.
     */
    private void rememberRootRotation(companion entity, long instanceId, GeoBone root) {
        Map<String, BoneSnapshot> snapshots = entity.getAnimatableInstanceCache()
                .getManagerForId(instanceId).getBoneSnapshotCollection();

        turning.remember(root, snapshots.get(root.getName()));
    }

    /**
     * Grief pose, layered on the base animation. One turn weight from mourning drives the ears
     * outward (54 and −69 degrees), the upper body and head yaw (37 and 70), and the head
     * position. The head pitch follows its own mourning curve.
     */
    private void grievingPose(companion entity, long instanceId, float partial) {

        float tick = entity.griefTick() + partial;
        float turn = mourning.turn(tick);

        rescueRotation("leftear", 0.0F, 0.0F, 54.0F * turn);
        rescueRotation("Rightear", 0.0F, 0.0F, -69.0F * turn);
        rescueRotation("upperbody1", 0.0F, 37.0F * turn, 0.0F);
        rescueRotation("head", mourning.pitch(tick), 70.0F * turn, 0.0F);

        CoreGeoBone head = getAnimationProcessor().getBone("head");

        if (head != null) {
            // The head offset goes with the turn: 3/16 on X and −73/32 ≈ −2.28 on Z at full turn,
            // half that at 0.5.
            head.setPosX(3.0F / 16.0F * turn);
            head.setPosZ(-73.0F / 32.0F * turn);
        }

        // The edited bones are written into their snapshots through rememberBedsidePose, which
        // also calls resetStateChanges on each one.
        Map<String, BoneSnapshot> snapshots = entity.getAnimatableInstanceCache()
                .getManagerForId(instanceId).getBoneSnapshotCollection();

        for (String name : new String[] {"head", "upperbody1", "leftear", "Rightear"}) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                rememberBedsidePose(bone, snapshots.get(name));
            }
        }
    }

    /**
     * Plea pose: ears spread by innocence's weight, and the head lifts −14 degrees with a slow
     * side roll of up to 9 degrees on the plea tick. Those three bones are then stored in their
     * snapshots.
     */
    private void pleadingPose(companion entity, long instanceId, float partial) {

        float tick = entity.pleaTick() + partial;
        float alert = innocence.ears(tick);

        rescueRotation("leftear", 0.0F, 0.0F, 54.0F * alert);
        rescueRotation("Rightear", 0.0F, 0.0F, -69.0F * alert);
        rescueRotation("head", -14.0F * alert, 0.0F, 9.0F * alert * Mth.m_14031_(tick * 0.06F));

        Map<String, BoneSnapshot> snapshots = entity.getAnimatableInstanceCache()
                .getManagerForId(instanceId).getBoneSnapshotCollection();

        for (String name : new String[] {"head", "leftear", "Rightear"}) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                rememberBedsidePose(bone, snapshots.get(name));
            }
        }
    }

    /**
     * Distortion poses. Every rescue bone is zeroed, then the interval weight from distortion
     * scales a pose chosen by scene pose code. Codes 25 to 28 each have their own branch, and any
     * other distortion code gets a small head tilt.
     */
    private void strangePose(companion entity, float partial) {

        float age = entity.scenePoseFrame(partial);
        float interval = distortion.amount(age);

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        // Pose 25 stretches the figure. body takes stretch on Z and upperbody1 takes its
        // reciprocal, so the product stays 1; at full stretch 1.85 the upper part scales to about
        // 0.54. The head Y scale grows up to 1.45. The resets at the top of applyPose undo these
        // scales once the pose ends.
        if (entity.scenePose() == distortion.STRETCH) {

            float stretch = 1.0F + 0.85F * distortion.stretch(age);

            rescueRotation("body", -83.0F * interval, 0.0F, 0.0F);
            rescueRotation("head", 80.0F * interval, distortion.headYaw(age), distortion.headTilt(age));

            CoreGeoBone head = getAnimationProcessor().getBone("head");

            if (head != null) {
                head.setScaleY(1.0F + 0.45F * distortion.stretch(age));
            }

            rescueRotation("leftarm", 65.0F * interval, 0.0F, -14.0F * interval);
            rescueRotation("rightarm", 65.0F * interval, 0.0F, 14.0F * interval);
            rescueRotation("leg1", -6.0F * interval, 0.0F, -7.0F * interval);
            rescueRotation("leg2", -6.0F * interval, 0.0F, 7.0F * interval);

            CoreGeoBone body = getAnimationProcessor().getBone("body");
            CoreGeoBone upper = getAnimationProcessor().getBone("upperbody1");

            if (body != null) {
                body.setScaleZ(stretch);
            }

            if (upper != null) {
                upper.setScaleZ(1.0F / stretch);
            }

            CoreGeoBone root = getAnimationProcessor().getBone("group");

            // The root drops 6 units times the interval before plant runs.
            if (root instanceof GeoBone bone) {
                bone.setPosY(-6.0F * interval);
                grounding.plant(bone);
            }
        }

        else if (entity.scenePose() == distortion.TILT) {
            rescueRotation("head", -4.0F * interval, 0.0F, 27.0F * interval);
        }

        else if (entity.scenePose() == distortion.SHIVER) {

            // Pose 27 sways head and upper body on one phase (age × 2.1), with the sway itself
            // already weighted by interval.
            float sway = Mth.m_14031_(age * 2.1F) * interval;

            rescueRotation("head", 3.0F * interval, 2.0F * sway, 3.0F * sway);
            rescueRotation("upperbody1", 0.0F, 1.5F * sway, 0.0F);
        }

        else if (entity.scenePose() == distortion.LOOK_BEHIND) {
            rescueRotation("head", 0.0F, 74.0F * interval, -8.0F * interval);
        } else {
            rescueRotation("head", -12.0F * interval, 0.0F, -6.0F * interval);
        }

        // Like the other scene poses, this one ends with resetStateChanges on every rescue bone
        // after all values are written.
        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Captivity poses. All rescue bones are zeroed and then posed; code 30 eases in a chewing
     * posture, and every other captivity code uses a fixed sprawl with small drift. The tongue is
     * hidden and the root planted in every case.
     */
    private void domainPose(companion entity, float partial) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float age = entity.scenePoseFrame(partial);
        // weight ramps over the first 10 frames through m_14036_ with bounds 0 and 1. Age 5 gives
        // 0.5, so body pitch is 7 degrees and arms −7.
        float weight = Mth.m_14036_(age / 10.0F, 0.0F, 1.0F);

        // The chew amount is itself multiplied by weight, so chewing grows in with the posture
        // instead of starting at full size. The jaw is first zeroed by rescueRotation and then
        // opened through setRotX between 0.06 and 0.34 radians times weight.
        if (entity.scenePose() == captivity.EATING) {

            float which = captivity.chew(age) * weight;

            rescueRotation("body", 14.0F * weight, 0.0F, 0.0F);
            rescueRotation("head", (38.0F + 7.0F * which) * weight, 3.0F * which, 0.0F);
            rescueRotation("jaw", 0.0F, 0.0F, 0.0F);
            rescueRotation("leftarm", -14.0F * weight, 0.0F, -6.0F * weight);
            rescueRotation("rightarm", -14.0F * weight, 0.0F, 6.0F * weight);
            rescueRotation("leg1", -4.0F * weight, 0.0F, 0.0F);
            rescueRotation("leg2", -4.0F * weight, 0.0F, 0.0F);
            rescueRotation("tail", -10.0F * weight, 0.0F, 0.0F);

            CoreGeoBone jaw = getAnimationProcessor().getBone("jaw");

            if (jaw != null) {
                jaw.setRotX((0.06F + 0.28F * which) * weight);
            }
        } else {

            // This branch is not eased: the angles apply in full from the first frame, with
            // captivity's sway adding small alternating offsets to body roll, head yaw, arms and
            // legs.
            float drift = captivity.sway(age);

            rescueRotation("body", -84.0F, 0.0F, 2.0F * drift);
            rescueRotation("head", 96.0F, 4.0F * drift, 6.0F);
            rescueRotation("leftarm", 72.0F + 3.0F * drift, 0.0F, -5.0F);
            rescueRotation("rightarm", 70.0F - 3.0F * drift, 0.0F, 7.0F);
            rescueRotation("eblow", -10.0F, 0.0F, 0.0F);
            rescueRotation("rightelbow", -12.0F, 0.0F, 0.0F);
            rescueRotation("leg1", -3.0F + 2.0F * drift, 0.0F, -5.0F);
            rescueRotation("leg2", -5.0F - 2.0F * drift, 0.0F, 6.0F);
            rescueRotation("knee1", 12.0F, 0.0F, 0.0F);
            rescueRotation("knee2", 14.0F, 0.0F, 0.0F);
            rescueRotation("tail", 70.0F, 0.0F, 0.0F);

        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Eases a value from 0 to 1 across the frame window. The offset into the window is divided by
     * the window length, passed through m_14036_ with 0 and 1, and shaped as f·f·(3−2f). In the
     * window 131 to 147, frame 139 gives a fraction of 0.5 and a result of 0.5·0.5·2 = 0.5; the
     * curve starts and ends flat.
     */
    private static float rise(float frame, float from, float to) {

        float fraction = Mth.m_14036_((frame - from) / (to - from), 0.0F, 1.0F);

        return fraction * fraction * (3.0F - 2.0F * fraction);
    }

    /**
     * Head angles in degrees for the tussle scene, built as sums of staged terms. Each term fades
     * a fixed amount in over its own frame window through rise, and later terms add on top of
     * earlier ones. The impostor and the real companion use different windows and amounts.
     */
    private static float[] tussleHead(float f, boolean fake) {

        if (fake) {

            float pitch = Mth.m_14179_(rise(f, 131.0F, 147.0F), 0.0F, 27.0F)
                    + Mth.m_14179_(rise(f, 162.0F, 177.0F), 0.0F, -11.0F)
                    + Mth.m_14179_(rise(f, 177.0F, 185.0F), 0.0F, -21.0F);

            float yaw = Mth.m_14179_(rise(f, 131.0F, 147.0F), 0.0F, 10.0F)
                    + Mth.m_14179_(rise(f, 177.0F, 185.0F), 0.0F, -17.0F)
                    + Mth.m_14179_(rise(f, 333.0F, 344.0F), 0.0F, -53.0F);

            // Roll starts from a −29-degree offset and the later terms swing it back and forth.
            // For the impostor, after frame 300 the total is −29 + 15 + 44 − 63 + 27 = −6 degrees.
            float roll = -29.0F + Mth.m_14179_(rise(f, 162.0F, 177.0F), 0.0F, 15.0F)
                    + Mth.m_14179_(rise(f, 241.0F, 251.0F), 0.0F, 44.0F)
                    + Mth.m_14179_(rise(f, 259.0F, 269.0F), 0.0F, -63.0F)
                    + Mth.m_14179_(rise(f, 283.0F, 300.0F), 0.0F, 27.0F);

            return new float[] {pitch, yaw, roll};
        }

        float pitch = Mth.m_14179_(rise(f, 115.0F, 131.0F), 0.0F, 27.0F)
                + Mth.m_14179_(rise(f, 162.0F, 175.0F), 0.0F, -20.0F)
                + Mth.m_14179_(rise(f, 175.0F, 185.0F), 0.0F, -24.0F)
                + Mth.m_14179_(rise(f, 242.0F, 254.0F), 0.0F, 6.0F)
                + Mth.m_14179_(rise(f, 327.0F, 336.0F), 0.0F, -56.0F);

        float yaw = Mth.m_14179_(rise(f, 115.0F, 131.0F), 0.0F, 10.0F);

        float roll = -29.0F + Mth.m_14179_(rise(f, 162.0F, 175.0F), 0.0F, 25.0F)
                + Mth.m_14179_(rise(f, 242.0F, 254.0F), 0.0F, 42.0F)
                + Mth.m_14179_(rise(f, 259.0F, 267.0F), 0.0F, -74.0F)
                + Mth.m_14179_(rise(f, 279.0F, 291.0F), 0.0F, 37.0F);

        return new float[] {pitch, yaw, roll};
    }

    /**
     * Tussle scene, driven by the scene frame. While rivalry reports walking only the head is
     * posed. After that there are four phases: an opening before frame 49, a tumble to 79, a roll
     * to 87 for the real companion only, and a prone settle. Lift and planting are applied to the
     * root once the phase is known.
     */
    private void tusslePose(companion entity, float partial) {

        float f = entity.scenePoseFrame(partial);
        boolean fake = entity.isImpostor();

        // In the walking stretch, only the head is written and reset. The body keeps the base
        // animation, and nothing is zeroed.
        if (rivalry.walking(f, fake)) {

            float[] head = tussleHead(f, fake);

            rescueRotation("head", head[0], head[1], head[2]);

            CoreGeoBone pin = getAnimationProcessor().getBone("head");

            if (pin != null) {
                pin.resetStateChanges();
            }

            return;
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        // lift is in blocks and becomes 16 units per block when added to the root. planted is set
        // only by phases that should touch the ground, the real opening run and the prone settle.
        float lift = 0.0F;
        boolean planted = false;

        if (f < 49.0F) {

            if (fake) {

                // The impostor's opening recoils within 8 frames. Its lift rises by 0.3 with the
                // recoil, and a second 0.3 follows a hump over frames 0 to 49.
                float scatter = rise(f, 0.0F, 8.0F);

                lift = 0.3F * scatter + 0.3F * Mth.m_14031_(Mth.m_14036_(f / 49.0F, 0.0F, 1.0F) * (float) Math.PI);

                rescueRotation("group", -10.0F * scatter, 0.0F, 0.0F);
                rescueRotation("head", 12.0F * scatter, 0.0F, 0.0F);
                rescueRotation("jaw", 26.0F * scatter, 0.0F, 0.0F);
                rescueRotation("leftarm", -112.0F * scatter, -8.0F * scatter, -12.0F * scatter);
                rescueRotation("rightarm", -112.0F * scatter, 8.0F * scatter, 12.0F * scatter);
                rescueRotation("eblow", 18.0F * scatter, 0.0F, 0.0F);
                rescueRotation("rightelbow", 18.0F * scatter, 0.0F, 0.0F);
                rescueRotation("leg1", 62.0F * scatter, 0.0F, -6.0F * scatter);
                rescueRotation("leg2", 48.0F * scatter, 0.0F, 6.0F * scatter);
                rescueRotation("knee1", 22.0F * scatter, 0.0F, 0.0F);
                rescueRotation("knee2", 22.0F * scatter, 0.0F, 0.0F);
                rescueRotation("tail", 34.0F * scatter, 0.0F, 0.0F);
            } else {

                // The real companion's opening eases head and ears over frames 8 to 47, while
                // limbs alternate on a stride phase of f × 0.55 with 16-degree amplitude.
                float run = rise(f, 8.0F, 47.0F);
                float pace = Mth.m_14031_(f * 0.55F) * 16.0F;

                rescueRotation("head", 32.0F * run, -6.0F * run, 0.0F);
                rescueRotation("leftear", 0.0F, 0.0F, 40.0F * run);
                rescueRotation("Rightear", 0.0F, 0.0F, -40.0F * run);
                rescueRotation("leftarm", pace, 0.0F, 0.0F);
                rescueRotation("rightarm", -pace, 0.0F, 0.0F);
                rescueRotation("leg1", -pace, 0.0F, 0.0F);
                rescueRotation("leg2", pace, 0.0F, 0.0F);
                planted = true;
            }
        } else if (f < 79.0F) {

            // Tumble from frame 49: the root spins on X at 31 degrees per frame, positive for the
            // impostor from a 180-degree start and negative for the real one. At frame 59, t = 10,
            // so the real root is at −310 degrees and the impostor at 490. Z turns 19 degrees per
            // frame in both.
            float t = f - 49.0F;
            float side = fake ? 1.0F : -1.0F;

            lift = 0.25F + 0.20F * Mth.m_14154_(Mth.m_14031_(t * 0.42F));

            rescueRotation("group", (fake ? 180 : 0) + t * 31.0F * side, Mth.m_14031_(t * 0.30F) * 40.0F,
                    t * 19.0F);
            rescueRotation("head", 28.0F * Mth.m_14031_(t * 1.10F), 30.0F * Mth.m_14031_(t * 0.80F), 0.0F);
            rescueRotation("jaw", 22.0F + 16.0F * Mth.m_14031_(t * 1.90F), 0.0F, 0.0F);
            rescueRotation("leftarm", -70.0F + 55.0F * Mth.m_14031_(t * 1.40F), 0.0F, -18.0F);
            rescueRotation("rightarm", -70.0F - 55.0F * Mth.m_14031_(t * 1.40F), 0.0F, 18.0F);
            rescueRotation("leg1", 45.0F * Mth.m_14031_(t * 1.20F + 1.0F), 0.0F, 0.0F);
            rescueRotation("leg2", -45.0F * Mth.m_14031_(t * 1.20F + 1.0F), 0.0F, 0.0F);
            rescueRotation("tail", 40.0F * Mth.m_14031_(t * 1.60F), 0.0F, 0.0F);
        } else if (!fake && f < 87.0F) {

            // The real roll spans frames 79 to 87. At frame 83 roll is 0.5, so the root is at 200
            // degrees on X and 39 on Z, and the lift follows a hump of up to 1.1 blocks.
            float roll = (f - 79.0F) / 8.0F;

            lift = 1.1F * Mth.m_14031_(roll * (float) Math.PI);

            rescueRotation("group", roll * 400.0F, 0.0F, 78.0F * roll);
            rescueRotation("head", 20.0F, 0.0F, -18.0F);
            rescueRotation("jaw", 18.0F, 0.0F, 0.0F);
            rescueRotation("leftarm", -60.0F, 0.0F, -30.0F);
            rescueRotation("rightarm", -40.0F, 0.0F, 30.0F);
            rescueRotation("leg1", 40.0F, 0.0F, -14.0F);
            rescueRotation("leg2", -30.0F, 0.0F, 14.0F);
        } else {

            // The prone weight falls from 1 to 0 between frame 175 (real) or 177 (impostor) and
            // 185. At frame 180 for the real companion, rise gives 0.5, so prone is 0.5. The
            // impostor's prone pose also fades in over frames 79 to 85.
            int from = fake ? rivalry.RISE_FAKE : rivalry.RISE_REAL;
            float prone = 1.0F - rise(f, from, rivalry.STOOD);
            float appear = fake ? rise(f, 79.0F, 85.0F) : 1.0F;

            prone *= appear;

            // After its roll, the real companion bounces with a lift that dies away linearly and
            // is zero by frame 96.
            if (!fake && f < 96.0F) {
                lift = 0.3F * Math.abs(Mth.m_14031_((f - 87.0F) / 9.0F * (float) Math.PI)) * (96.0F - f) / 9.0F;
            }

            float breathe = Mth.m_14031_(f * 0.16F);

            rescueRotation("group", 0.0F, 0.0F, 78.0F * prone);
            rescueRotation("body", (33.0F + 3.0F * breathe) * prone, 0.0F, 0.0F);
            rescueRotation("upperbody1", -42.0F * prone, 0.0F, 0.0F);

            float[] head = tussleHead(f, fake);

            rescueRotation("head", head[0], head[1], head[2]);
            rescueRotation("leftarm", -28.0F * prone, 0.0F, -8.0F * prone);
            rescueRotation("rightarm", 18.0F * prone, 0.0F, 8.0F * prone);
            rescueRotation("leg1", -30.0F * prone, 0.0F, -6.0F * prone);
            rescueRotation("leg2", 12.0F * prone, 0.0F, 6.0F * prone);
            rescueRotation("knee1", 15.0F * prone, 0.0F, 0.0F);
            rescueRotation("knee2", 12.0F * prone, 0.0F, 0.0F);
            rescueRotation("tail", 0.0F, -20.0F * prone, 0.0F);
            planted = true;
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        // plant runs before the lift is added, so a lifted phase that is also planted keeps its
        // height above the planted position.
        if (root instanceof GeoBone bone) {

            if (planted) {
                grounding.plant(bone);
            }

            if (lift != 0.0F) {
                bone.setPosY(bone.getPosY() + lift * 16.0F);
            }
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Recovery poses: 14 and 32 use a lying posture weighted by gestures.collapse with a slow
     * breath, and 15 takes every rescue bone's angles from awakening's table at the current frame.
     * All end planted, with the tongue hidden.
     */
    private void recoveringPose(companion entity, float partial) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float tick = entity.scenePoseFrame(partial);

        if (entity.scenePose() == fatigue.COLLAPSED || entity.scenePose() == 32) {
            float prone = gestures.collapse(tick);
            float breathe = Mth.m_14031_(tick * 0.045F) * prone;

            rescueRotation("group", 0.0F, 0.0F, 78.0F * prone);
            rescueRotation("body", 2.0F * breathe, 0.0F, 0.0F);
            rescueRotation("head", 8.0F * prone, -6.0F * prone, -12.0F * prone);
            rescueRotation("leftarm", -28.0F * prone, 0.0F, -8.0F * prone);
            rescueRotation("rightarm", 18.0F * prone, 0.0F, 8.0F * prone);
            rescueRotation("leg1", -30.0F * prone, 0.0F, -6.0F * prone);
            rescueRotation("leg2", 12.0F * prone, 0.0F, 6.0F * prone);
            rescueRotation("knee1", 15.0F * prone, 0.0F, 0.0F);
            rescueRotation("knee2", 12.0F * prone, 0.0F, 0.0F);
            rescueRotation("tail", 0.0F, -20.0F * prone, 0.0F);
        } else {
            for (String name : RESCUE_BONES) {
                awakening.Rotation rotation = awakening.at(name, tick);
                rescueRotation(name, rotation.x(), rotation.y(), rotation.z());
            }
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Pose while a tom pins the companion. Limbs flail on phases from the entity tick f_19797_
     * (0.55 for kicks, 0.9 for the head), around fixed angles such as 80 degrees for the arms and
     * −80 for the legs.
     */
    private void pinnedPose(companion entity, float partial) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float tick = entity.f_19797_ + partial;
        float thrash = Mth.m_14031_(tick * 0.9F);
        float kick = Mth.m_14031_(tick * 0.55F);

        rescueRotation("leftarm", 80.0F + 10.0F * kick, 0.0F, -20.0F);
        rescueRotation("rightarm", 80.0F - 10.0F * kick, 0.0F, 20.0F);
        rescueRotation("leg1", -80.0F + 8.0F * kick, 0.0F, -20.0F);
        rescueRotation("leg2", -80.0F - 8.0F * kick, 0.0F, 20.0F);
        rescueRotation("knee1", 30.0F, 0.0F, 0.0F);
        rescueRotation("knee2", 30.0F, 0.0F, 0.0F);
        rescueRotation("head", 28.0F + 5.0F * thrash, -35.0F + 8.0F * thrash, -15.0F);
        rescueRotation("jaw", 18.0F, 0.0F, 0.0F);
        rescueRotation("tail", -10.0F, 0.0F, 0.0F);

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Hiding pose. concealment gives a settle weight; above 0.45 the body, limbs and tail are
     * hidden. Their children are kept visible, so only the head stays on show.
     */
    private void hidingPose(companion entity, float partial) {

        float settle = concealment.amount(entity, partial);

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        for (String name : new String[] {"body", "leftarm", "rightarm", "eblow", "rightelbow",
                "leg1", "leg2", "knee1", "knee2", "tail"}) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.setHidden(settle > 0.45F);
                bone.setChildrenHidden(false);
            }
        }

        CoreGeoBone head = getAnimationProcessor().getBone("head");

        if (head != null) {
            // Head pitch is chosen by hidingReveal through m_14179_ between 0.50 and 0.12 radians,
            // then scaled by settle. A slow yaw drift of up to 0.025 radians uses the same weight.
            head.setRotX(Mth.m_14179_(entity.hidingReveal(), 0.50F, 0.12F) * settle);
            head.setRotY(Mth.m_14031_((entity.f_19797_ + partial) * 0.035F) * 0.025F * settle);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Rummaging pose. rifling gives the container place, and rummaging gives the motion for the
     * current scene frame. With no place, inside is 0, so nothing is hidden and the head is not
     * moved, though the jaw still follows the chew at zero weight.
     */
    private void rummagingPose(companion entity, float partial) {

        rifling.Place place = rifling.place(entity);
        rummaging.Motion motion = rummaging.at(entity.scenePoseFrame(partial));
        float inside = place == null ? 0.0F : motion.inside();

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        for (String name : new String[] {"leftarm", "rightarm", "eblow", "rightelbow", "leg1", "leg2", "knee1", "knee2", "tail"}) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.setHidden(inside > 0.60F);
            }
        }

        // A narrow place (wide false) also hides body and upperbody1 once inside passes 0.60,
        // leaving their children visible. Limbs and tail are hidden past the same threshold
        // whatever the width.
        if (place != null && !place.wide()) {

            for (String name : new String[] {"body", "upperbody1"}) {
                CoreGeoBone bone = getAnimationProcessor().getBone(name);

                if (bone != null) {
                    bone.setHidden(inside > 0.60F);
                    bone.setChildrenHidden(false);
                }
            }
        }

        CoreGeoBone head = getAnimationProcessor().getBone("head");

        if (head != null && place != null) {

            nodding look = rifling.head(entity, partial);

            // The head rises 24/16 = 1.5 units at full inside, and its angles come from
            // rifling.head with pitch and yaw negated.
            head.setPosY(24.0F / 16.0F * inside);
            head.setRotX(-look.pitch() * 0.017453292F);
            head.setRotY(-look.yaw() * 0.017453292F);
        }

        CoreGeoBone jaw = getAnimationProcessor().getBone("jaw");

        if (jaw != null) {
            jaw.setRotX(0.13F * motion.chew() * inside);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Carry poses. Pose 12 walks with a stride from the walk state in f_267362_, and pose 13 hangs
     * with the root placed so a chest point sits at the model origin. The tongue is hidden in
     * both.
     */
    private void carryPose(companion entity, AnimationState<companion> state) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");
        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        if (entity.scenePose() == carrying.CARRYING) {

            // motion is the walk speed times 3, bounded between 0 and 1 by m_14036_, so slow steps
            // still reach a full swing. stride applies motion to the walk-position phase.
            float motion = Mth.m_14036_(
                    entity.f_267362_.m_267711_(state.getPartialTick()) * 3.0F, 0.0F, 1.0F);

            float stride = Mth.m_14031_(entity.f_267362_.m_267590_(state.getPartialTick()) * 0.9F) * motion;

            rescueRotation("body", 0.0F, 0.0F, 0.0F);
            rescueRotation("leg1", 30.0F * stride, 0.0F, -6.0F);
            rescueRotation("leg2", -30.0F * stride, 0.0F, 6.0F);
            // Each knee bends on only one half of the stride. At stride 0.5, leg1 is at 15
            // degrees, leg2 at −15, knee2 at 8 and knee1 at 0; at −0.5 the knees swap.
            rescueRotation("knee1", 16.0F * Math.max(0.0F, -stride), 0.0F, 0.0F);
            rescueRotation("knee2", 16.0F * Math.max(0.0F, stride), 0.0F, 0.0F);
            rescueRotation("leftarm", -30.0F * stride, 0.0F, 0.0F);
            rescueRotation("rightarm", 30.0F * stride, 0.0F, 0.0F);
            rescueRotation("eblow", 12.0F * Math.max(0.0F, stride), 0.0F, 0.0F);
            rescueRotation("rightelbow", 12.0F * Math.max(0.0F, -stride), 0.0F, 0.0F);
            rescueRotation("tail", 15.0F, 0.0F, 0.0F);

            CoreGeoBone head = getAnimationProcessor().getBone("head");

            if (head != null) {
                // Written as radians directly: 0.08726646 is 5 degrees, applied without the sign
                // change rescueRotation would make.
                head.updateRotation(0.08726646F, 0.0F, 0.0F);
            }

            if (root instanceof GeoBone bone) {
                grounding.plant(bone);
            }
        } else {

            rescueRotation("group", 0.0F, 0.0F, -12.0F);
            rescueRotation("head", -8.0F, 0.0F, 6.0F);
            rescueRotation("leftarm", -40.0F, 0.0F, -4.0F);
            rescueRotation("rightarm", -40.0F, 0.0F, 4.0F);
            rescueRotation("leg1", -8.0F, 0.0F, -5.0F);
            rescueRotation("leg2", -5.0F, 0.0F, 5.0F);
            rescueRotation("knee1", 15.0F, 0.0F, 0.0F);
            rescueRotation("knee2", 12.0F, 0.0F, 0.0F);
            rescueRotation("tail", 20.0F, 0.0F, 0.0F);

            // The root is moved by the model-space position of a point on upperbody1, X kept, Y
            // and Z inverted, with Y lowered by an extra 0.01 block. For a point at y = 0.5, root
            // Y becomes −8.16 units. This is skipped when the bone is missing.
            Vector3f belly = modelPoint("upperbody1", new Vector3f(0.0F, 0.6875F, -0.25F));

            if (root != null && belly != null) {
                root.setPosX(belly.x * 16.0F);
                root.setPosY((-belly.y - 0.01F) * 16.0F);
                root.setPosZ(-belly.z * 16.0F);
            }
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Moves a bone by a shift given in model space. The inverse of the parent's full matrix turns
     * the shift into the parent's local axes using transformDirection, so translation is ignored.
     * The result is scaled by 16 with X negated, and nothing happens when the bone is missing or
     * not a GeoBone.
     */
    private void shiftArm(String name, Vector3f worldShift) {

        CoreGeoBone candidate = getAnimationProcessor().getBone(name);

        if (!(candidate instanceof GeoBone arm)) {
            return;
        }

        PoseStack matrix = boneMatrix(arm.getParent());
        Vector3f local = matrix.m_85850_().m_252922_().invert(new Matrix4f())
                .transformDirection(new Vector3f(worldShift));

        arm.updatePosition(-local.x * 16.0F, local.y * 16.0F, local.z * 16.0F);
    }

    /**
     * Returns the model-space position of a point given in the named bone's space, in blocks.
     * Returns null when the bone is missing or not a GeoBone. transformPosition writes its result
     * into the passed point vector.
     */
    private Vector3f modelPoint(String name, Vector3f point) {

        CoreGeoBone candidate = getAnimationProcessor().getBone(name);

        if (!(candidate instanceof GeoBone bone)) {
            return null;
        }

        return boneMatrix(bone).m_85850_().m_252922_().transformPosition(point);
    }

    /**
     * Builds the bone's full transform by walking up to the root, putting each parent first with
     * addFirst, then applying prepMatrixForBone from the root down. The order matters: reversing
     * it would apply child transforms before their parents'.
     */
    private static PoseStack boneMatrix(GeoBone bone) {

        ArrayDeque<GeoBone> chain = new ArrayDeque<>();

        for (GeoBone parent = bone; parent != null; parent = parent.getParent()) {
            chain.addFirst(parent);
        }

        PoseStack matrix = new PoseStack();

        for (GeoBone parent : chain) {
            RenderUtils.prepMatrixForBone(matrix, parent);
        }

        return matrix;
    }

    /**
     * Bedside pose. perching supplies per-bone angles and a head function for the scene frame. The
     * root is raised and planted, head and tail are lifted clear of the rest surface, and every
     * rescue bone is written into its snapshot.
     */
    private void bedsidePose(companion entity, long instanceId, AnimationState<companion> state) {

        perching motion = perching.sample(entity.scenePoseFrame(state.getPartialTick()));

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                rescueRotation(name, motion.rotationX(name), motion.rotationY(name), motion.rotationZ(name));
            }
        }

        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);
        CoreGeoBone head = getAnimationProcessor().getBone("head");

        if (head != null) {
            // Without model data the gaze is neutral. The head pitch is passed negated here,
            // unlike the look path in applyPose.
            nodding gaze = model == null ? nodding.target(0.0F, 0.0F, false)
                    : nodding.target(-model.headPitch(), model.netHeadYaw(), false);
            nodding direction = motion.head(gaze);

            // The body's X rotation from perching is added to the head before the sign change,
            // countering the torso so the gaze is not tipped by the lean.
            head.updateRotation((motion.rotationX("body") - direction.pitch()) * 0.017453292F,
                    direction.yaw() * 0.017453292F, direction.roll() * 0.017453292F);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            bone.setPosY(motion.rootY());
            grounding.plant(bone);
        }

        // These run after the root is planted so they measure the final pose. Each only raises its
        // bone when its lowest vertex is below the threshold.
        liftAboveRestSurface("head");
        liftAboveRestSurface("tail");

        Map<String, BoneSnapshot> snapshots = entity.getAnimatableInstanceCache()
                .getManagerForId(instanceId).getBoneSnapshotCollection();

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                rememberBedsidePose(bone, snapshots.get(name));
            }
        }
    }

    /**
     * Copies the bone's current rotation and offset into the snapshot and starts its rotation and
     * position animations, so the snapshot holds the hand-set pose. A null snapshot is skipped,
     * but resetStateChanges still runs on the bone.
     */
    static void rememberBedsidePose(CoreGeoBone bone, BoneSnapshot snapshot) {

        if (snapshot != null) {
            snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
            snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
            snapshot.startRotAnim();
            snapshot.startPosAnim();
        }

        bone.resetStateChanges();
    }

    /**
     * Shared bed pose. cuddling's rest weight folds arms and legs together by equal amounts (−78
     * degrees for upper limbs, −96 for elbows and knees). The head follows cuddling's head
     * function, and head and tail are lifted clear of the rest surface.
     */
    private void sharedBedPose(companion entity, AnimationState<companion> state) {

        cuddling motion = cuddling.sample(entity.scenePoseFrame(state.getPartialTick()), entity.isImpostor());

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float rest = motion.rest();

        rescueRotation("leftarm", -78.0F * rest, 0.0F, 0.0F);
        rescueRotation("rightarm", -78.0F * rest, 0.0F, 0.0F);
        rescueRotation("eblow", -96.0F * rest, 0.0F, 0.0F);
        rescueRotation("rightelbow", -96.0F * rest, 0.0F, 0.0F);
        rescueRotation("leg1", -78.0F * rest, 0.0F, 0.0F);
        rescueRotation("leg2", -78.0F * rest, 0.0F, 0.0F);
        rescueRotation("knee1", -96.0F * rest, 0.0F, 0.0F);
        rescueRotation("knee2", -96.0F * rest, 0.0F, 0.0F);

        // Limb roots also move 2 units up at full rest, 1 at half.
        for (String name : new String[] {"leftarm", "rightarm", "leg1", "leg2"}) {
            CoreGeoBone limb = getAnimationProcessor().getBone(name);

            if (limb != null) {
                limb.setPosY(2.0F * rest);
            }
        }

        rescueRotation("tail", 20.0F * rest, 0.0F, 0.0F);

        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);
        CoreGeoBone head = getAnimationProcessor().getBone("head");

        if (head != null) {
            nodding gaze = model == null ? nodding.target(0.0F, 0.0F, false)
                    : nodding.target(-model.headPitch(), model.netHeadYaw(), false);
            nodding direction = motion.head(gaze);

            head.updateRotation(-direction.pitch() * 0.017453292F, direction.yaw() * 0.017453292F,
                    direction.roll() * 0.017453292F);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        liftAboveRestSurface("head");
        liftAboveRestSurface("tail");

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Raises the bone so its lowest posed vertex sits at least 0.015 block up. A bottom of −0.05
     * block raises it by 0.065 × 16 = 1.04 units. An infinite bottom, from a hidden bone or one
     * with no vertices, is skipped.
     */
    private void liftAboveRestSurface(String name) {

        CoreGeoBone candidate = getAnimationProcessor().getBone(name);

        if (!(candidate instanceof GeoBone bone)) {
            return;
        }

        float bottom = posedBottom(bone);

        if (Float.isFinite(bottom) && bottom < 0.015F) {
            bone.setPosY(bone.getPosY() + (0.015F - bottom) * 16.0F);
        }
    }

    /**
     * Lowest Y, in blocks, of any vertex of this bone or its descendants in the current pose. A
     * hidden bone reports positive infinity, and its children are not visited.
     */
    private float posedBottom(GeoBone bone) {

        if (bone.isHidden()) {
            return Float.POSITIVE_INFINITY;
        }

        PoseStack pose = boneMatrix(bone);
        Vector3f point = new Vector3f();

        float bottom = Float.POSITIVE_INFINITY;

        for (GeoCube cube : bone.getCubes()) {
            // m_85836_ and m_85849_ enclose each cube, so one cube's pivot rotation never reaches
            // the next cube's vertices.
            pose.m_85836_();

            RenderUtils.translateToPivotPoint(pose, cube);
            RenderUtils.rotateMatrixAroundCube(pose, cube);
            RenderUtils.translateAwayFromPivotPoint(pose, cube);

            for (GeoQuad quad : cube.quads()) {

                if (quad == null) {
                    continue;
                }

                for (GeoVertex vertex : quad.vertices()) {
                    pose.m_85850_().m_252922_().transformPosition(vertex.position(), point);
                    bottom = Math.min(bottom, point.y);
                }
            }

            pose.m_85849_();
        }

        // Recursion covers every visible descendant. A child hidden on its own returns infinity
        // and does not lower the minimum.
        for (GeoBone child : bone.getChildBones()) {
            bottom = Math.min(bottom, posedBottom(child));
        }

        return bottom;
    }

    /**
     * Shore companion pose. comfort gives upright, spread, sprawl and sway weights. Sprawl tips
     * the root back 90 degrees and plants it rolled; with no sprawl it uses plain plant.
     */
    private void shoreCompanionPose(companion entity, float partial) {

        comfort motion = comfort.sample(entity.scenePoseFrame(partial));

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float up = motion.upright();
        float spread = motion.spread();

        rescueRotation("group", -90.0F * motion.sprawl(), 0.0F, 0.0F);
        rescueRotation("body", -83.0F * up, 0.0F, 0.0F);
        rescueRotation("head", 77.0F * up, 0.0F, 0.0F);
        rescueRotation("leftarm", 65.0F * up * (1.0F - spread), 0.0F,
                -6.0F * up - 72.0F * spread + motion.sway());
        rescueRotation("rightarm", 65.0F * up * (1.0F - spread), 0.0F,
                6.0F * up + 72.0F * spread + motion.sway());
        rescueRotation("eblow", -8.0F * spread, 0.0F, 0.0F);
        rescueRotation("rightelbow", -8.0F * spread, 0.0F, 0.0F);
        rescueRotation("leg1", -6.0F * up, 0.0F, -7.0F * up);
        rescueRotation("leg2", -6.0F * up, 0.0F, 7.0F * up);
        rescueRotation("knee1", 9.0F * up, 0.0F, 0.0F);
        rescueRotation("knee2", 9.0F * up, 0.0F, 0.0F);
        // The tail angle grows with sprawl: 65 degrees upright, and 65 + 295 = 360 at full sprawl,
        // both times the upright weight.
        rescueRotation("tail", up * (65.0F + 295.0F * motion.sprawl()), 0.0F, 0.0F);

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            if (motion.sprawl() > 0.0F) {
                grounding.plantRolled(bone);
            } else {
                grounding.plant(bone);
            }
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Impostor shore rest. reclining's weight leans the body back 83 degrees, with a breathing
     * offset, and lays the legs out. The head adds the torso angle to the gaze pitch so the gaze
     * is kept against the lean.
     */
    private void shoreRestPose(companion entity, AnimationState<companion> state) {

        reclining motion = reclining.sample(entity.shoreRestFrame(state.getPartialTick()));
        float weight = motion.weight();

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        // At weight 1 and no breathing, torso is −83 degrees, so the head pitch is gaze pitch − 83
        // before conversion.
        float torso = -83.0F * weight + motion.breathing();

        rescueRotation("body", torso, 0.0F, 0.0F);
        rescueRotation("leftarm", 65.0F * weight, 0.0F, -10.0F * weight);
        rescueRotation("rightarm", 65.0F * weight, 0.0F, 10.0F * weight);
        rescueRotation("eblow", -8.0F * weight, 0.0F, 0.0F);
        rescueRotation("rightelbow", -8.0F * weight, 0.0F, 0.0F);
        rescueRotation("leg1", -83.0F * weight, 0.0F, -12.0F * weight);
        rescueRotation("leg2", -83.0F * weight, 0.0F, 12.0F * weight);
        rescueRotation("tail", 80.0F * weight, 0.0F, 0.0F);

        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);
        CoreGeoBone head = getAnimationProcessor().getBone("head");

        if (head != null) {
            nodding gaze = model == null ? nodding.target(0.0F, 0.0F, false)
                    : nodding.target(model.headPitch(), model.netHeadYaw(), false);

            head.updateRotation((torso + gaze.pitch()) * 0.017453292F,
                    gaze.yaw() * 0.017453292F, 0.0F);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Pose while petting a cub. The interaction target is looked up by id, and the petting sample
     * is taken at interaction tick plus partial only while the target is close. Otherwise it is
     * fixed at frame 200. seated weights the crouch and reach weights the right arm, which
     * puppyPetContact then moves onto the cub.
     */
    private void puppyPetPose(companion entity, AnimationState<companion> state) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        Entity target = entity.m_9236_().m_6815_(entity.puppyInteractionTarget());
        // Touching needs a target that exists, passes m_6084_, and has an m_20280_ distance of at
        // most 1.7. A null target skips both checks.
        boolean touching = target != null && target.m_6084_() && entity.m_20280_(target) <= 1.7D;
        petting.Pose motion = petting.sample(touching ? entity.puppyInteractionTick() + state.getPartialTick() : 200.0F);
        float reach = motion.reach();
        float seated = motion.seated();
        // A runt cub lowers the chest lift from 40 to 25 degrees, so headLift becomes 40 instead
        // of 55. A cub that is not touching uses the larger value.
        float chestLift = touching && target instanceof cub cub && cub.runt() ? 25.0F : 40.0F;
        float headLift = 15.0F + chestLift;

        rescueRotation("body", -15.0F * seated, 0.0F, 0.0F);
        rescueRotation("upperbody1", -chestLift * seated, 0.0F, 0.0F);
        rescueRotation("leg1", -72.0F * seated, 0.0F, -12.0F * seated);
        rescueRotation("leg2", -72.0F * seated, 0.0F, 12.0F * seated);
        rescueRotation("leftarm", headLift * seated, 0.0F, 0.0F);

        // The arm raise shrinks as headLift grows and adds up to 10 degrees for a positive stroke.
        // With headLift 55 and stroke 0.5 it is 115 − 55 + 5 = 65, so the right arm turns −65 ×
        // reach degrees.
        float rise = 115.0F - headLift + 10.0F * Math.max(0.0F, motion.stroke());

        rescueRotation("rightarm", -rise * reach, 0.0F, 6.0F * reach);
        rescueRotation("rightelbow", 25.0F * reach, 0.0F, 0.0F);

        CoreGeoBone head = getAnimationProcessor().getBone("head");
        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);

        if (head != null) {
            nodding look = model == null ? nodding.target(0.0F, 0.0F, false)
                    : nodding.target(model.headPitch(), model.netHeadYaw(), false);

            // The head counters the seated lean by −(headLift + 10) degrees, with the look pitch
            // limited to −6..8 and the yaw to ±6 through m_14036_, so the gaze can only nudge the
            // pose.
            head.updateRotation((-(headLift + 10.0F) * seated + Mth.m_14036_(look.pitch(), -6.0F, 8.0F))
                            * 0.017453292F,
                    (10.0F * seated + Mth.m_14036_(look.yaw(), -6.0F, 6.0F)) * 0.017453292F,
                    -4.0F * seated * 0.017453292F);
        }

        CoreGeoBone tail = getAnimationProcessor().getBone("tail");

        if (tail != null && entity.respondsToVoice()) {
            tail.setRotY(Mth.m_14031_((entity.f_19797_ + state.getPartialTick()) * 0.7F) * 0.30F);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            // The root lowers 1.2 units at full seat and its Z offset is cleared before plant.
            bone.setPosY(-1.2F * seated);
            bone.setPosZ(0.0F);
            grounding.plant(bone);
        }

        if (touching && target instanceof cub cub) {
            puppyPetContact(entity, cub, motion.stroke(), reach, state.getPartialTick());
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Moves the right arm so the forearm's tip meets a contact point on the cub. The tip is found
     * in model space. The contact point is built in the cub's frame, turned and offset into the
     * dog's frame, and the difference is limited per axis, scaled by reach and handed to shiftArm.
     */
    private void puppyPetContact(companion dog, cub cub, float stroke, float reach, float partial) {

        CoreGeoBone candidate = getAnimationProcessor().getBone("rightelbow");

        if (!(candidate instanceof GeoBone forearm)) {
            return;
        }

        PoseStack matrix = boneMatrix(forearm);
        Vector3f tip = null;

        for (GeoCube cube : forearm.getCubes()) {

            // end is each cube's lowest local Y. Only vertices within 0.0001 of it are
            // transformed, and the lowest of them after posing becomes tip.
            float end = Float.POSITIVE_INFINITY;

            for (GeoQuad quad : cube.quads()) {

                if (quad == null) {
                    continue;
                }

                for (GeoVertex vertex : quad.vertices()) {
                    end = Math.min(end, vertex.position().y());
                }
            }

            matrix.m_85836_();
            RenderUtils.translateToPivotPoint(matrix, cube);
            RenderUtils.rotateMatrixAroundCube(matrix, cube);
            RenderUtils.translateAwayFromPivotPoint(matrix, cube);

            for (GeoQuad quad : cube.quads()) {

                if (quad == null) {
                    continue;
                }

                for (GeoVertex vertex : quad.vertices()) {
                    if (vertex.position().y() > end + 0.0001F) {
                        continue;
                    }

                    Vector3f point = matrix.m_85850_().m_252922_().transformPosition(vertex.position(), new Vector3f());

                    if (tip == null || point.y < tip.y) {
                        tip = point;
                    }
                }
            }

            matrix.m_85849_();
        }

        if (tip == null) {
            return;
        }

        // The contact offset shrinks to 80% for a runt. Yaws come from m_14189_ between the
        // entities' f_20884_ and f_20883_ at the partial tick, converted to radians.
        float scale = cub.runt() ? 0.8F : 1.0F;
        float headYaw = Mth.m_14189_(partial, dog.f_20884_, dog.f_20883_) * 0.017453292F;
        float cubYaw = Mth.m_14189_(partial, cub.f_20884_, cub.f_20883_) * 0.017453292F;

        Vector3f contact = new Vector3f(0.08F, 0.67F + 0.07F * Math.max(0.0F, stroke),
                -0.09F + 0.012F * stroke).mul(scale).rotateY(headYaw - cubYaw);

        // The cub's position relative to the dog, each interpolated at the partial tick so the
        // contact follows movement smoothly between ticks.
        double moveX = Mth.m_14139_(partial, cub.f_19854_, cub.m_20185_())
                - Mth.m_14139_(partial, dog.f_19854_, dog.m_20185_());
        double moveY = Mth.m_14139_(partial, cub.f_19855_, cub.m_20186_())
                - Mth.m_14139_(partial, dog.f_19855_, dog.m_20186_());
        double moveZ = Mth.m_14139_(partial, cub.f_19856_, cub.m_20189_())
                - Mth.m_14139_(partial, dog.f_19856_, dog.m_20189_());

        // The relative position is rotated by the dog's yaw into its model axes before being added
        // to the contact point.
        contact.add((float) (-Mth.m_14089_(headYaw) * moveX - Mth.m_14031_(headYaw) * moveZ),
                (float) moveY,
                (float) (Mth.m_14031_(headYaw) * moveX - Mth.m_14089_(headYaw) * moveZ));

        // contact.sub modifies contact and returns it, so correction and contact are the same
        // vector from here on.
        Vector3f correction = contact.sub(tip);

        // Per-axis limits of ±0.060, ±0.075 and ±0.055 block via m_14036_, then scaled by reach. A
        // raw X of 0.1 at reach 0.5 gives 0.06 × 0.5 = 0.03 block, about 0.48 units once shiftArm
        // multiplies by 16.
        correction.set(Mth.m_14036_(correction.x, -0.060F, 0.060F),
                Mth.m_14036_(correction.y, -0.075F, 0.075F),
                Mth.m_14036_(correction.z, -0.055F, 0.055F)).mul(reach);

        shiftArm("rightarm", correction);
    }

    /**
     * Resource guide pose for scene poses 10 and 11. pointing supplies per-bone X and Z angles and
     * a root Z offset for the guide tick. The head then gets a limited look on top.
     */
    private void resourceGuidePose(companion entity, AnimationState<companion> state) {

        pointing.Pose pose = pointing.sample(entity.scenePose(), entity.resourceGuideTick() + state.getPartialTick());

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
                rescueRotation(name, pose.rotationX(name), 0.0F, pose.rotationZ(name));
            }
        }

        CoreGeoBone head = getAnimationProcessor().getBone("head");
        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);

        if (head != null && model != null) {
            // Head X is overwritten: the guide's own head X is cancelled and the model head pitch,
            // limited to −18..22 degrees, is used instead. Yaw is limited to ±15. Skipped when
            // model data is missing.
            head.setRotX((-pose.rotationX("head") + Mth.m_14036_(model.headPitch(), -18.0F, 22.0F)) * 0.017453292F);
            head.setRotY(Mth.m_14036_(model.netHeadYaw(), -15.0F, 15.0F) * 0.017453292F);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            bone.setPosZ(pose.rootZ());
            grounding.plant(bone);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Bones every scene pose zeroes, writes and resets. A name missing from the loaded model is
     * skipped because getBone returns null, so the names must match the model exactly, including
     * the capital in "Rightear".
     */
    private static final String[] RESCUE_BONES = {"group", "body", "upperbody1", "head", "jaw",
            "leftarm", "rightarm", "eblow", "rightelbow", "leg1", "leg2", "knee1", "knee2", "tail",
            "leftear", "Rightear"};

    /**
     * Skull play pose: the body leans back 83 degrees with a walking stride. Arms hang close when
     * the main-hand item is Items.f_42678_ and swing with the stride otherwise. A running
     * skullThrowTick overrides body and arms with toss's throw.
     */
    private void skullPlayPose(companion entity, AnimationState<companion> state) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        // Same stride source as carryPose: walk speed times 3 bounded to 0..1, times the phase
        // signal at 0.9.
        float motion = Mth.m_14036_(entity.f_267362_.m_267711_(state.getPartialTick()) * 3.0F, 0.0F, 1.0F);
        float stride = Mth.m_14031_(entity.f_267362_.m_267590_(state.getPartialTick()) * 0.9F) * motion;
        boolean holding = entity.m_21205_().m_150930_(Items.f_42678_);

        rescueRotation("body", -83.0F, 0.0F, 0.0F);
        rescueRotation("leg1", 34.0F * stride, 0.0F, -7.0F);
        rescueRotation("leg2", -34.0F * stride, 0.0F, 7.0F);
        rescueRotation("knee1", 20.0F * Math.max(0.0F, -stride), 0.0F, 0.0F);
        rescueRotation("knee2", 20.0F * Math.max(0.0F, stride), 0.0F, 0.0F);
        rescueRotation("leftarm", holding ? -5.0F : 65.0F - 22.0F * stride, 0.0F, holding ? -3.0F : -10.0F);
        rescueRotation("rightarm", holding ? -5.0F : 65.0F + 22.0F * stride, 0.0F, holding ? 3.0F : 10.0F);
        rescueRotation("eblow", holding ? -2.0F : -10.0F * motion, 0.0F, 0.0F);
        rescueRotation("rightelbow", holding ? -2.0F : -10.0F * motion, 0.0F, 0.0F);
        rescueRotation("tail", 65.0F, 0.0F, 0.0F);

        // A skullThrowTick of 0 or more rewrites body and both arms after the stride pose, so the
        // throw takes precedence over walking for those bones.
        if (entity.skullThrowTick() >= 0) {

            toss.Pose throwing = toss.sample(entity.skullThrowTick() + state.getPartialTick());

            rescueRotation("body", throwing.body(), 0.0F, 0.0F);
            rescueRotation("rightarm", throwing.arm(), 0.0F, 10.0F);
            rescueRotation("rightelbow", throwing.elbow(), 0.0F, 0.0F);
            rescueRotation("leftarm", throwing.otherArm(), 0.0F, -10.0F);
        }

        CoreGeoBone head = getAnimationProcessor().getBone("head");
        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);

        if (head != null) {
            nodding look = model == null ? nodding.target(0.0F, 0.0F, false)
                    : nodding.target(model.headPitch(), model.netHeadYaw(), false);

            // The head pitch subtracts the same 83 degrees the body leans, so the look stays
            // level.
            head.updateRotation((look.pitch() - 83.0F) * 0.017453292F, look.yaw() * 0.017453292F,
                    look.roll() * 0.017453292F);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Rescue pose for a rescuer (scene pose 4) or the one being pulled up. footing gives reach,
     * pull, strain, settle and grip coordinates for the rescue frame. Bones are posed first, then
     * the root is planted and shifted so the paws meet the grip point.
     */
    private void rescuePose(companion entity, float partial) {

        boolean rescuer = entity.scenePose() == traverse.PULLING;
        footing.Pose pose = footing.sample(entity.rescueFrame(partial), rescuer);

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        // braced fades the rescue posture out as settle approaches 1. effort adds small strain
        // offsets.
        float braced = 1.0F - pose.settle();
        float effort = pose.strain();
        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (rescuer) {

            // The rescuer's lean needs both reach and bracing. At reach 1, settle 0 and pull 0 the
            // body pitches 55 degrees, and full pull brings that down to 8.
            float prone = pose.reach() * braced;

            rescueRotation("body", (55.0F - 47.0F * pose.pull()) * prone + 2.0F * effort, 0.0F, 0.0F);
            rescueRotation("upperbody1", -5.0F * pose.pull() * braced, 0.0F, 0.0F);
            rescueRotation("head", 12.0F * prone - 5.0F * pose.pull() * braced, 0.0F, 0.0F);
            rescueRotation("leftarm", (-80.0F * pose.reach() + 44.0F * pose.pull()) * braced, 0.0F,
                    -8.0F * prone);
            rescueRotation("rightarm", (-80.0F * pose.reach() + 44.0F * pose.pull()) * braced, 0.0F,
                    8.0F * prone);
            rescueRotation("eblow", (-8.0F - 42.0F * pose.pull()) * prone, 0.0F, 0.0F);
            rescueRotation("rightelbow", (-8.0F - 42.0F * pose.pull()) * prone, 0.0F, 0.0F);
            rescueRotation("leg1", -78.0F * prone + 3.0F * effort, 0.0F, -12.0F * prone);
            rescueRotation("leg2", -78.0F * prone - 3.0F * effort, 0.0F, 12.0F * prone);
            rescueRotation("knee1", 32.0F * prone, 0.0F, 0.0F);
            rescueRotation("knee2", 32.0F * prone, 0.0F, 0.0F);
            rescueRotation("tail", -12.0F * prone, 0.0F, 0.0F);
        } else {

            // The one being rescued hangs lower and more upright as pull drops: at pull 0 the root
            // is 6 units down and the body at −78 degrees; at pull 1 both are 0.
            float hanging = 1.0F - pose.pull();

            if (root != null) {
                root.setPosY(-6.0F * hanging);
            }

            rescueRotation("body", -78.0F * hanging, 0.0F, 2.0F * effort * hanging);
            rescueRotation("head", 70.0F * hanging, 0.0F, 0.0F);
            rescueRotation("leftarm", -100.0F * hanging - 24.0F * pose.pull() * braced, 0.0F, -8.0F * braced);
            rescueRotation("rightarm", -100.0F * hanging - 24.0F * pose.pull() * braced, 0.0F, 8.0F * braced);
            rescueRotation("eblow", 8.0F * braced, 0.0F, 0.0F);
            rescueRotation("rightelbow", 8.0F * braced, 0.0F, 0.0F);
            rescueRotation("leg1", (-22.0F + 7.0F * effort) * hanging, 0.0F, -10.0F * hanging);
            rescueRotation("leg2", (-22.0F - 7.0F * effort) * hanging, 0.0F, 10.0F * hanging);
            rescueRotation("knee1", 18.0F * hanging, 0.0F, 0.0F);
            rescueRotation("knee2", 18.0F * hanging, 0.0F, 0.0F);
            rescueRotation("tail", 55.0F * hanging, 0.0F, 0.0F);
        }

        if (root instanceof GeoBone bone) {

            // The hanging offset is read before plant so it can be blended back in afterwards.
            float offset = root.getPosY();

            grounding.plant(bone);

            if (!rescuer) {
                // For the one being rescued, Y is chosen by m_14179_ on settle between the
                // pre-plant offset and the planted height, so it only reaches the ground as settle
                // finishes.
                root.setPosY(Mth.m_14179_(pose.settle(), offset, root.getPosY()));
            }

            anchorRescueGrip(bone, pose);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Moves the root so the midpoint of the two elbow paw points meets the grip target from
     * footing, weighted by contact. A weight of 0 or less skips the move, as does a missing paw
     * bone.
     */
    private void anchorRescueGrip(GeoBone root, footing.Pose pose) {

        float contact = pose.reach() * (1.0F - pose.settle());

        if (contact <= 0.0F) {
            return;
        }

        Vector3f left = rescuePaw("eblow");
        Vector3f right = rescuePaw("rightelbow");

        if (left == null || right == null) {
            return;
        }

        // left.add changes left in place, so left becomes the midpoint vector.
        Vector3f grip = left.add(right).mul(0.5F);
        // The target is built from footing's position and rotated about Y by −(180 − yaw) degrees.
        // The Y includes a 0.12 lift with pull and a 0.01 drop.
        Vector3f target = new Vector3f(
                0.5F - pose.x(),
                1.02F + 0.12F * pose.pull() - pose.y() - 0.01F,
                -0.28F + 0.65F * pose.pull() - pose.z())
                .rotateY(-(180.0F - pose.yaw()) * 0.017453292F);

        // Shift is target minus grip times contact, in units. With contact 0.5 and a difference of
        // (0.1, 0, 0) block it is 0.8 units, and root X moves by −0.8 because X is subtracted.
        Vector3f shift = target.sub(grip).mul(contact * 16.0F);

        root.setPosX(root.getPosX() - shift.x());
        root.setPosY(root.getPosY() + shift.y());
        root.setPosZ(root.getPosZ() + shift.z());
    }

    /**
     * Model-space position, in blocks, of a point 3.25 units below the bone's pivot. It uses the
     * full matrix chain from the root down, and returns null if the bone is missing or not a
     * GeoBone.
     */
    private Vector3f rescuePaw(String name) {

        CoreGeoBone terminal = getAnimationProcessor().getBone(name);

        if (!(terminal instanceof GeoBone paw)) {
            return null;
        }

        ArrayDeque<GeoBone> chain = new ArrayDeque<>();

        for (GeoBone bone = paw; bone != null; bone = bone.getParent()) {
            chain.addFirst(bone);
        }

        PoseStack matrix = new PoseStack();

        for (GeoBone bone : chain) {
            RenderUtils.prepMatrixForBone(matrix, bone);
        }

        return matrix.m_85850_().m_252922_().transformPosition(new Vector3f(
                paw.getPivotX() / 16.0F, (paw.getPivotY() - 3.25F) / 16.0F, paw.getPivotZ() / 16.0F));
    }

    /**
     * Takes degrees, converts them to radians and negates X and Y but not Z.
     * rescueRotation("head", 90, 0, 0) sets rotX to about −1.5708.
     */
    private void rescueRotation(String name, float x, float y, float z) {

        CoreGeoBone bone = getAnimationProcessor().getBone(name);

        if (bone != null) {
            bone.updateRotation(-x * 0.017453292F, -y * 0.017453292F, z * 0.017453292F);
        }
    }

    /**
     * Captive pose for scene poses 8 and 9. If the entity from m_20202_ is a performer playing
     * "domain_grip", the whole pose is handed to domainCaptivePose. Otherwise the body hangs, and
     * the root is moved so the head point sits 0.95 block up.
     */
    private void captivePose(companion entity, float partial) {

        if (entity.m_20202_() instanceof performer actor && actor.clip().equals("domain_grip")) {
            domainCaptivePose(actor.clipAge() + partial);
            return;
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float breathe = Mth.m_14031_((entity.f_19797_ + partial) * 0.13F);
        boolean releasing = entity.scenePose() == inspection.RELEASING;
        // Pose 9 always counts as inspection. Otherwise it applies only when the m_20202_ entity
        // is a performer of kind 1 on clip "inspect" or kind 2 on clip "claim"; inspection raises
        // the arms to about 65 degrees.
        boolean catInspection = releasing || entity.m_20202_() instanceof performer cat
                && (cat.kind() == performer.MUTANT_CAT && cat.clip().equals("inspect")
                || cat.kind() == performer.PICKLES && cat.clip().equals("claim"));

        rescueRotation("body", -82.0F, 0.0F, 0.0F);
        rescueRotation("head", 78.0F, 0.0F, 0.0F);
        rescueRotation("leftarm", catInspection ? 65.0F + 2.0F * breathe : -25.0F + 4.0F * breathe, 0.0F,
                catInspection ? -4.0F : -12.0F);
        rescueRotation("rightarm", catInspection ? 65.0F - 2.0F * breathe : -25.0F - 4.0F * breathe, 0.0F,
                catInspection ? 4.0F : 12.0F);
        rescueRotation("leg1", -12.0F + 5.0F * breathe, 0.0F, -7.0F);
        rescueRotation("leg2", -12.0F - 5.0F * breathe, 0.0F, 7.0F);
        rescueRotation("knee1", 18.0F, 0.0F, 0.0F);
        rescueRotation("knee2", 18.0F, 0.0F, 0.0F);
        rescueRotation("tail", 55.0F, 0.0F, 0.0F);

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        CoreGeoBone root = getAnimationProcessor().getBone("group");
        // The root is shifted by the head point's model position: X added, Z subtracted, Y set so
        // the point lands at 0.95 block. A missing head or root bone leaves the root alone.
        Vector3f neck = rescuePaw("head");

        if (root != null && neck != null) {
            root.setPosX(root.getPosX() + neck.x() * 16.0F);
            root.setPosY(root.getPosY() + (0.95F - neck.y()) * 16.0F);
            root.setPosZ(root.getPosZ() - neck.z() * 16.0F);
        }

        if (catInspection) {

            // On release the head relaxes over 12 ticks of catReleaseAge: at 6 ticks relax is 0.5,
            // giving a pitch of 110 − 16 = 94 degrees and half the breathing roll.
            float relax = releasing ? Mth.m_14036_((entity.catReleaseAge() + partial) / 12.0F, 0.0F, 1.0F) : 0.0F;

            rescueRotation("head", 110.0F - 32.0F * relax, 0.0F, 2.0F * breathe * (1.0F - relax));
        } else {
            rescueRotation("head", 78.0F, 0.0F, 3.0F * breathe);
        }

        // Only the releasing pose is planted; other captive poses keep the head-anchored root.
        if (releasing && root instanceof GeoBone bone) {
            grounding.plant(bone);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Captive pose while the holder plays "domain_grip". clutch.lift moves each bone between a
     * dangling and a held angle, and the root is moved so a chest point meets clutch's collar
     * position for the same tick.
     */
    private void domainCaptivePose(float tick) {

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.updatePosition(0.0F, 0.0F, 0.0F);
                bone.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        float lift = clutch.lift(tick);

        rescueRotation("body", -82.0F * lift, 0.0F, 0.0F);
        rescueRotation("head", Mth.m_14179_(lift, 10.0F, 110.0F), 0.0F, 0.0F);
        rescueRotation("leftarm", Mth.m_14179_(lift, -80.0F, 65.0F), 0.0F, -4.0F * lift);
        rescueRotation("rightarm", Mth.m_14179_(lift, -80.0F, 65.0F), 0.0F, 4.0F * lift);
        rescueRotation("leg1", Mth.m_14179_(lift, -85.0F, -12.0F), 0.0F, Mth.m_14179_(lift, -10.0F, -7.0F));
        rescueRotation("leg2", Mth.m_14179_(lift, -85.0F, -12.0F), 0.0F, Mth.m_14179_(lift, 10.0F, 7.0F));
        rescueRotation("knee1", 18.0F * lift, 0.0F, 0.0F);
        rescueRotation("knee2", 18.0F * lift, 0.0F, 0.0F);
        rescueRotation("tail", 55.0F * lift, -35.0F * (1.0F - lift), 0.0F);

        CoreGeoBone root = getAnimationProcessor().getBone("group");

        if (root != null) {
            // The root starts 4 units low at lift 0 and at 0 when fully lifted; the collar offset
            // is added on top.
            root.setPosY(-4.0F * (1.0F - lift));
        }

        CoreGeoBone chest = getAnimationProcessor().getBone("upperbody1");

        // Builds the chest bone's matrix root-first, inserting each parent at index 0, the same
        // order boneMatrix uses.
        if (root != null && chest instanceof GeoBone chestBone) {

            ArrayList<GeoBone> chain = new ArrayList<>();

            for (GeoBone bone = chestBone; bone != null; bone = bone.getParent()) {
                chain.add(0, bone);
            }

            PoseStack pose = new PoseStack();

            for (GeoBone bone : chain) {
                RenderUtils.prepMatrixForBone(pose, bone);
            }

            Vector3f point = pose.m_85850_().m_252922_().transformPosition(new Vector3f(0.250F, 0.500F, -0.374F));
            Vec3 target = clutch.collar(tick);

            // Chest point minus collar target, in units, with target Y lowered by 0.01 block. X
            // and Z are subtracted and Y is added, matching the sign pattern used for the other
            // root anchors.
            root.setPosX(root.getPosX() + (point.x - (float) target.f_82479_) * 16.0F);
            root.setPosY(root.getPosY() + ((float) target.f_82480_ - 0.01F - point.y) * 16.0F);
            root.setPosZ(root.getPosZ() - (point.z - (float) target.f_82481_) * 16.0F);
        }

        CoreGeoBone tongue = getAnimationProcessor().getBone("tongue");

        if (tongue != null) {
            tongue.setHidden(true);
        }

        for (String name : RESCUE_BONES) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);

            if (bone != null) {
                bone.resetStateChanges();
            }
        }
    }
}
