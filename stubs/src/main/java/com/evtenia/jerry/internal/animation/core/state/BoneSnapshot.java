// Stand-in for the animation library's BoneSnapshot: a remembered bone pose and whether a rotation, offset or scale animation has started from it.
package com.evtenia.jerry.internal.animation.core.state;

import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;

public class BoneSnapshot {
    private final String boneName;
    private float rotX, rotY, rotZ;
    private float offsetX, offsetY, offsetZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean rotAnimInProgress = true;
    private boolean posAnimInProgress = true;
    private boolean scaleAnimInProgress = true;

    public BoneSnapshot(CoreGeoBone bone) {
        this.boneName = bone.getName();
        updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
        updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
        updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public BoneSnapshot(BoneSnapshot other) {
        this.boneName = other.boneName;
        updateRotation(other.rotX, other.rotY, other.rotZ);
        updateOffset(other.offsetX, other.offsetY, other.offsetZ);
        updateScale(other.scaleX, other.scaleY, other.scaleZ);
    }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public void updateOffset(float x, float y, float z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
    }

    public void updateScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    public void startRotAnim() {
        rotAnimInProgress = true;
        rotAnimInProgress = false;
    }

    public void startPosAnim() {
        posAnimInProgress = true;
        posAnimInProgress = false;
        scaleAnimInProgress = true;
        scaleAnimInProgress = false;
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
