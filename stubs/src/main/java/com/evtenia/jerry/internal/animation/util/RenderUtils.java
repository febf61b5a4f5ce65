// Stand-in for the animation library's RenderUtils: moves a PoseStack into a bone's or cube's space (position, pivot, rotation Z-Y-X, scale).
package com.evtenia.jerry.internal.animation.util;

import com.evtenia.jerry.internal.animation.cache.object.GeoCube;
import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RenderUtils {
    private RenderUtils() {}

    // The whole bone transform, applied on top of the parent's; positions and pivots are in pixels.
    public static void prepMatrixForBone(PoseStack pose, CoreGeoBone bone) {
        translateMatrixToBone(pose, bone);
        translateToPivotPoint(pose, bone);
        rotateMatrixAroundBone(pose, bone);
        scaleMatrixForBone(pose, bone);
        translateAwayFromPivotPoint(pose, bone);
    }

    // Bone offsets run with X mirrored, like the geometry.
    public static void translateMatrixToBone(PoseStack pose, CoreGeoBone bone) {
        pose.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }

    public static void translateToPivotPoint(PoseStack pose, CoreGeoBone bone) {
        pose.m_252880_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack pose, CoreGeoBone bone) {
        pose.m_252880_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    public static void rotateMatrixAroundBone(PoseStack pose, CoreGeoBone bone) {
        rotate(pose, bone.getRotX(), bone.getRotY(), bone.getRotZ());
    }

    public static void scaleMatrixForBone(PoseStack pose, CoreGeoBone bone) {
        if (bone.getScaleX() != 1 || bone.getScaleY() != 1 || bone.getScaleZ() != 1)
            pose.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public static void translateToPivotPoint(PoseStack pose, GeoCube cube) {
        Vector3f pivot = cube.pivot();
        pose.m_252880_(pivot.x() / 16f, pivot.y() / 16f, pivot.z() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack pose, GeoCube cube) {
        Vector3f pivot = cube.pivot();
        pose.m_252880_(-pivot.x() / 16f, -pivot.y() / 16f, -pivot.z() / 16f);
    }

    public static void rotateMatrixAroundCube(PoseStack pose, GeoCube cube) {
        Vector3f rotation = cube.rotation();
        rotate(pose, rotation.x(), rotation.y(), rotation.z());
    }

    private static void rotate(PoseStack pose, float x, float y, float z) {
        if (z != 0) pose.m_252781_(new Quaternionf().rotationZ(z));
        if (y != 0) pose.m_252781_(new Quaternionf().rotationY(y));
        if (x != 0) pose.m_252781_(new Quaternionf().rotationX(x));
    }
}
