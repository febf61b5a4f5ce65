// Stand-in for the animation library's CoreGeoBone: a bone's rotation (radians), position and pivot (model pixels), scale, visibility and rest snapshot.
package com.evtenia.jerry.internal.animation.core.animatable.model;

import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;

import java.util.List;

public interface CoreGeoBone {
    String getName();

    CoreGeoBone getParent();

    List<? extends CoreGeoBone> getChildBones();

    float getRotX();
    float getRotY();
    float getRotZ();
    float getPosX();
    float getPosY();
    float getPosZ();
    float getScaleX();
    float getScaleY();
    float getScaleZ();

    void setRotX(float value);
    void setRotY(float value);
    void setRotZ(float value);
    void setPosX(float value);
    void setPosY(float value);
    void setPosZ(float value);
    void setScaleX(float value);
    void setScaleY(float value);
    void setScaleZ(float value);

    float getPivotX();
    float getPivotY();
    float getPivotZ();

    boolean isHidden();

    void setHidden(boolean hidden);

    boolean isHidingChildren();

    void setChildrenHidden(boolean hideChildren);

    // Forgets that rotation, position or scale were written since the last reset.
    void resetStateChanges();

    BoneSnapshot getInitialSnapshot();

    // Stores the current rotation, position and scale as the rest pose.
    void saveInitialSnapshot();

    default void updateRotation(float x, float y, float z) {
        setRotX(x);
        setRotY(y);
        setRotZ(z);
    }

    default void updatePosition(float x, float y, float z) {
        setPosX(x);
        setPosY(y);
        setPosZ(z);
    }

    default void updateScale(float x, float y, float z) {
        setScaleX(x);
        setScaleY(y);
        setScaleZ(z);
    }

    // Puts rotation, position and scale back to the rest pose; visibility is left alone.
    default void resetToInitialPose() {
        BoneSnapshot rest = getInitialSnapshot();
        updateRotation(rest.getRotX(), rest.getRotY(), rest.getRotZ());
        updatePosition(rest.getOffsetX(), rest.getOffsetY(), rest.getOffsetZ());
        updateScale(rest.getScaleX(), rest.getScaleY(), rest.getScaleZ());
        resetStateChanges();
    }
}
