/*
 * Drives the per-frame bone pose of the tom model on top of its keyframed animation.
 * setCustomAnimations runs after the base pass and first restores bone visibility and the group
 * offset. It then picks one override: maul or pin while maulTick is positive, either of which ends
 * the frame, or embrace during a hug with a nearby companion. Otherwise it adds arm compensation
 * and grounding, then aims the head from the model data, eased over time through a per-entity Look
 * kept in a weak map. The helpers write absolute rotations, converting degrees to radians, so each
 * override replaces the values from the previous frame rather than adding to them.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.nodding;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.constant.DataTickets;
import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.evtenia.jerry.internal.animation.core.animation.AnimationProcessor;
import com.evtenia.jerry.internal.animation.core.animation.AnimationState;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;
import com.evtenia.jerry.internal.animation.model.GeoModel;
import com.evtenia.jerry.internal.animation.model.data.EntityModelData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class feline extends GeoModel<tom> {
    /**
     * Bones forced visible, together with their children, at the start of every frame; names must
     * match the model's bone names exactly, including case.
     */
    private static final String[] BONES = {
            "group", "body", "upperbody1", "head", "jaw",
            "leftarm", "rightarm", "eblow", "rightelbow",
            "leg1", "leg2", "knee1", "knee2", "tail",
            "leftear", "Rightear"
    };

    /**
     * Smoothed head pose per entity. Weak keys let an entry go once the entity is no longer
     * strongly referenced. Entries are also removed on any frame where the head is not driven, so
     * the next driven frame starts from the raw target instead of easing from a stale pose.
     */
    private final Map<tom, Look> looks = new WeakHashMap<>();

    @Override
    public ResourceLocation getModelResource(tom entity) {
        return assets.tomModel();
    }

    @Override
    public ResourceLocation getTextureResource(tom entity) {
        return moods.texture(entity.expression(), entity.scarred());
    }

    @Override
    public ResourceLocation getAnimationResource(tom entity) {
        return assets.animations();
    }

    @Override
    public void setCustomAnimations(tom entity, long instanceId, AnimationState<tom> state) {
        // The base keyframe pass must run first, because every write below overrides the values it
        // produced.
        super.setCustomAnimations(entity, instanceId, state);
        AnimationProcessor<tom> processor = getAnimationProcessor();
        for (String name : BONES) {
            if (processor.getBone(name) instanceof GeoBone bone) {
                bone.setHidden(false);
                bone.setChildrenHidden(false);
            }
        }
        // Hidden after the unhide loop, so these stay hidden even if they sit under a bone in
        // BONES whose children were just made visible.
        for (String name : new String[]{"tongue", "tongue_tip"}) {
            if (processor.getBone(name) != null) {
                processor.getBone(name).setHidden(true);
            }
        }
        // embrace shifts group sideways; clearing it every frame keeps that offset from lasting
        // past the end of the hug.
        if (processor.getBone("group") instanceof GeoBone group) {
            group.setPosX(0.0F);
        }
        // Maul and pin replace the whole pose, so the head look is skipped and its Look entry
        // dropped. pin is chosen when m_20202_ is a companion that is not a monster. t adds the
        // partial tick so motion stays smooth between ticks.
        if (entity.maulTick() > 0) {
            if (entity.m_20202_() instanceof companion dog && !dog.monster()) {
                pin(entity.maulTick() + state.getPartialTick());
            } else {
                maul(entity.maulTick() + state.getPartialTick());
            }
            looks.remove(entity);
            return;
        }
        // Embrace plays only while hugTick is positive and some companion inside the bounding box
        // grown by 1.4 reports this entity's m_19879_ as hugLookFrom with a positive hugLookTick.
        if (entity.hugTick() > 0
                && !entity.m_9236_().m_6443_(companion.class, entity.m_20191_().m_82400_(1.4),
                dog -> dog.hugLookFrom() == entity.m_19879_() && dog.hugLookTick() > 0).isEmpty()) {
            embrace(entity, state.getPartialTick());
        }
        CoreGeoBone body = processor.getBone("body");
        // When m_21825_ holds and no hug runs, both arms take the negative of body's X rotation,
        // so a body pitch of 0.3 rad leaves the arms at -0.3 rad.
        if (entity.m_21825_() && entity.hugTick() == 0 && body != null) {
            for (String name : new String[]{"leftarm", "rightarm"}) {
                if (processor.getBone(name) != null) {
                    processor.getBone(name).setRotX(-body.getRotX());
                }
            }
        }
        if (processor.getBone("group") instanceof GeoBone group) {
            grounding.plant(group);
        }
        CoreGeoBone head = processor.getBone("head");
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        // With no head bone or no model data there is nothing to aim. During a hug, embrace has
        // already posed the head, so the look is skipped and its Look is reset.
        if (head == null || data == null || entity.hugTick() > 0) {
            looks.remove(entity);
            return;
        }
        float partial = state.getPartialTick();
        float age = entity.f_19797_ + partial;
        // Targets come from the model data in degrees. Expression 10 fixes the roll at 8, and
        // expression 5 sets it to Mth.m_14031_ of age times 0.15, scaled by 2.6.
        nodding intent = nodding.target(data.headPitch(), data.netHeadYaw(), false);
        if (entity.expression() == 10) {
            intent = new nodding(intent.pitch(), intent.yaw(), 8.0F);
        } else if (entity.expression() == 5) {
            intent = new nodding(intent.pitch(), intent.yaw(), Mth.m_14031_(age * 0.15F) * 2.6F);
        }
        Map<String, BoneSnapshot> snapshots = entity.getAnimatableInstanceCache()
                .getManagerForId(instanceId).getBoneSnapshotCollection();
        // While cue is 3 and neither m_21825_ nor m_20072_ holds, attentiveness adjusts the head
        // target and the left arm and elbow, using their snapshots and the value returned by
        // cues.age.
        if (entity.cue() == 3 && !entity.m_21825_() && !entity.m_20072_()) {
            float listening = cues.age(entity, partial);
            intent = attentiveness.head(intent, listening);
            attentiveness.paw(
                    processor.getBone("leftarm"),
                    processor.getBone("eblow"),
                    snapshots.get("leftarm"),
                    snapshots.get("eblow"),
                    listening
            );
        }
        // The first frame takes the target directly. Later frames hand approach the real seconds
        // since the previous frame; for example, frames 16,666,667 ns apart pass about 0.0167.
        Look look = looks.computeIfAbsent(entity, ignored -> new Look());
        long now = System.nanoTime();
        look.pose = look.pose == null ? intent : look.pose.approach(intent, (now - look.frame) / 1_000_000_000f);
        look.frame = now;
        CoreGeoBone upper = processor.getBone("upperbody1");
        // The summed X rotation of body and upperbody1 is subtracted from the head pitch,
        // offsetting whatever tilt those bones carry; a missing bone counts as 0.
        float parent = (body == null ? 0.0F : body.getRotX())
                + (upper == null ? 0.0F : upper.getRotX());
        // 0.017453292 converts degrees to radians, so a 30 degree pitch becomes about 0.5236.
        head.setRotX(look.pose.pitch() * 0.017453292F - parent);
        head.setRotY(look.pose.yaw() * 0.017453292F);
        head.setRotZ(look.pose.roll() * 0.017453292F);
        CoreGeoBone tail = processor.getBone("tail");
        // Expression 16 sets the tail's Y rotation straight from age, scaled by 0.45, without any
        // Look easing.
        if (tail != null && entity.expression() == 16) {
            tail.setRotY(Mth.m_14031_(age * 0.7F) * 0.45F);
        }
    }

    /**
     * Poses the hug with a weight that ramps in and out. The weight is the smaller of tick/17 and
     * (100 - tick)/17, bounded by Mth.m_14036_ to 0..1, then eased by blend²(3 - 2·blend): a raw
     * 0.5 stays 0.5 and a raw 0.25 becomes 0.15625. side mirrors every angle and chooses which arm
     * and elbow reach across.
     */
    private void embrace(tom entity, float partial) {
        float tick = entity.hugTick() + partial;
        float blend = Mth.m_14036_(Math.min(tick / 17.0F, (100.0F - tick) / 17.0F), 0.0F, 1.0F);
        blend = blend * blend * (3.0F - 2.0F * blend);
        int side = entity.hugSide();
        AnimationProcessor<tom> processor = getAnimationProcessor();
        for (String name : new String[]{
                "body", "upperbody1", "head", "leftarm", "rightarm", "eblow", "rightelbow",
                "leg1", "leg2", "knee1", "knee2", "tail"
        }) {
            // The listed bones are zeroed first so the hug pose starts from rest instead of
            // stacking on the keyframed values.
            CoreGeoBone bone = processor.getBone(name);
            if (bone != null) {
                bone.setRotX(0);
                bone.setRotY(0);
                bone.setRotZ(0);
                bone.setPosX(0);
                bone.setPosY(0);
                bone.setPosZ(0);
            }
        }
        pose("body", 0.0F, -4 * side, 0.0F, blend);
        pose("upperbody1", 0.0F, -6 * side, 0.0F, blend);
        pose("head", 0.0F, 6 * side, 0.0F, blend);
        pose(side > 0 ? "rightarm" : "leftarm", -5.0F, 140 * side, 3.8F, blend);
        pose(side > 0 ? "rightelbow" : "eblow", 5.0F, -40 * side, 0.0F, blend);
        pose(side > 0 ? "leftarm" : "rightarm", 0.0F, 10 * side, 0.0F, blend);
        // clearance grows as the body yaw leaves an axis, because m_20205_ is divided by the
        // larger of |cos| and |sin|. With a value of 0.6, yaw 0 gives 0.645 and no shift, while
        // yaw 45 degrees gives about 0.8935 and moves group by about -3.98 × side × blend.
        double yaw = Math.toRadians(entity.f_20883_);
        double clearance = entity.m_20205_()
                / Math.max(Math.abs(Math.cos(yaw)), Math.abs(Math.sin(yaw)))
                + 0.045;
        CoreGeoBone group = processor.getBone("group");
        if (group != null) {
            group.setPosX((float) (-(clearance - 0.645) * 16.0 * side * blend));
        }
    }

    /**
     * Fixed maul pose with oscillating offsets driven by t. Angles are in degrees and go through
     * rotate, which negates X and Y.
     */
    private void maul(float t) {
        float shake = Mth.m_14031_(t * 0.9F);
        float gnaw = Mth.m_14154_(Mth.m_14031_(t * 0.75F));
        float kick = Mth.m_14031_(t * 0.55F);
        rotate("body", -70.0F, 0.0F, 6.0F * Mth.m_14031_(t * 0.35F));
        rotate("upperbody1", 8.0F, 0.0F, 0.0F);
        rotate("head", 60.0F + 6.0F * gnaw, 22.0F * shake, 8.0F * Mth.m_14031_(t * 0.6F + 1.0F));
        rotate("jaw", 16.0F + 16.0F * gnaw, 0.0F, 0.0F);
        rotate("leftarm", 12.0F + 10.0F * Mth.m_14031_(t * 0.8F), 0.0F, -26.0F);
        rotate("rightarm", 12.0F - 10.0F * Mth.m_14031_(t * 0.8F), 0.0F, 26.0F);
        rotate("eblow", -38.0F, 0.0F, 0.0F);
        rotate("rightelbow", -38.0F, 0.0F, 0.0F);
        rotate("leg1", -58.0F + 16.0F * kick, 0.0F, -14.0F);
        rotate("leg2", -58.0F - 16.0F * kick, 0.0F, 14.0F);
        rotate("knee1", 30.0F, 0.0F, 0.0F);
        rotate("knee2", 30.0F, 0.0F, 0.0F);
        rotate("tail", 55.0F, 26.0F * Mth.m_14031_(t * 0.5F), 0.0F);
    }

    /**
     * Same head and jaw timing as maul with smaller amplitudes. Here group's full position and
     * rotation are cleared first, going beyond the X-only reset done in setCustomAnimations.
     */
    private void pin(float t) {
        float shake = Mth.m_14031_(t * 0.9F);
        float gnaw = Mth.m_14154_(Mth.m_14031_(t * 0.75F));
        if (getAnimationProcessor().getBone("group") instanceof GeoBone group) {
            group.updatePosition(0, 0, 0);
            group.updateRotation(0, 0, 0);
        }
        rotate("body", 30.0F, 0.0F, 4.0F * Mth.m_14031_(t * 0.35F));
        rotate("upperbody1", 8.0F, 0.0F, 0.0F);
        rotate("head", 40.0F + 6.0F * gnaw, 16.0F * shake, 6.0F * Mth.m_14031_(t * 0.6F + 1.0F));
        rotate("jaw", 16.0F + 16.0F * gnaw, 0.0F, 0.0F);
        rotate("leftarm", 20.0F, 0.0F, -25.0F);
        rotate("rightarm", 20.0F, 0.0F, 25.0F);
        rotate("eblow", 40.0F, 0.0F, 0.0F);
        rotate("rightelbow", 40.0F, 0.0F, 0.0F);
        rotate("leg1", -5.0F, 0.0F, -12.0F);
        rotate("leg2", -5.0F, 0.0F, 12.0F);
        rotate("knee1", 0.0F, 0.0F, 0.0F);
        rotate("knee2", 0.0F, 0.0F, 0.0F);
        rotate("tail", -40.0F, 12.0F * Mth.m_14031_(t * 0.5F), 0.0F);
    }

    /**
     * Writes an absolute rotation from degrees, negating X and Y but not Z, so maul's body angle
     * of -70 is stored as about +1.2217 rad. A name that is missing or not a GeoBone is ignored.
     */
    private void rotate(String name, float x, float y, float z) {
        if (getAnimationProcessor().getBone(name) instanceof GeoBone bone) {
            bone.updateRotation(-x * 0.017453292F, -y * 0.017453292F, z * 0.017453292F);
        }
    }

    /**
     * Scales each target by blend: pitch goes to X rotation, roll to Z rotation and height to Y
     * position. Y rotation and the other positions keep what embrace's reset left, which is zero.
     */
    private void pose(String name, float pitch, float roll, float height, float blend) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone == null) {
            return;
        }
        bone.setRotX(pitch * 0.017453292F * blend);
        bone.setRotZ(roll * 0.017453292F * blend);
        bone.setPosY(height * blend);
    }

    /**
     * Per-entity easing state: the last smoothed pose and the System.nanoTime of the frame that
     * produced it.
     */
    private static final class Look {
        nodding pose;
        long frame;
    }
}
