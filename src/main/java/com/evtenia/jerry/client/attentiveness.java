/*
 * Computes a listening pose that fades in and out with age. amount gives the blend weight, head
 * blends the looked-at head angles toward a fixed tilt, and paw raises the arm and bends the elbow
 * by the same weight.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.nodding;
import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class attentiveness {
    private static final float RAD = (float) (Math.PI / 180D);

    private attentiveness() {}

    static float amount(float age) {
        if (!Float.isFinite(age)) return 0F;
        // Rises from 0 at age 2 to 1 at age 8, holds until 14 and falls back to 0 at 20; age 5
        // gives 0.5 × 1 = 0.5, and non-finite ages give 0.
        return smooth((age - 2.0F) / 6.0F)
                * smooth((20.0F - age) / 6.0F);
    }

    static nodding head(nodding looking, float age) {
        float lift = amount(age);
        // At full weight, pitch is 67 and yaw is -67 whatever the look direction; at weight 0 the
        // look angles pass through unchanged.
        return new nodding(
                looking.pitch() * (1F - lift) + 67F * lift,
                looking.yaw() * (1F - lift) - 67F * lift,
                detailing.listeningRoll(age)
        );
    }

    static void paw(
            CoreGeoBone arm,
            CoreGeoBone elbow,
            BoneSnapshot armState,
            BoneSnapshot elbowState,
            float age
    ) {
        float lift = amount(age);
        // Raise the arm at the shoulder, then apply a small counter-rotation on top.
        Vector3f rotation = new Quaternionf()
                .rotationZYX(0.0F, 28.0F * RAD * lift, 77.0F * RAD * lift)
                .rotateZYX(-5.0F * RAD * lift, -10.0F * RAD * lift, 7.0F * RAD * lift)
                .getEulerAnglesZYX(new Vector3f());
        if (arm != null) {
            arm.updateRotation(rotation.x, rotation.y, rotation.z);
            anatomy.rememberBedsidePose(arm, armState);
        }
        // Bend the elbow so the forearm points up toward the ear.
        if (elbow != null) {
            elbow.updateRotation(66F * RAD * lift, 0.0F, 0.0F);
            anatomy.rememberBedsidePose(elbow, elbowState);
        }
    }

    private static float smooth(float value) {
        float p = Math.max(0F, Math.min(1F, value));
        // Clamps to 0..1 and then applies 3p² − 2p³, whose slope is zero at both ends.
        return p * p * (3F - 2F * p);
    }
}
