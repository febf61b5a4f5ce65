// Stand-in for the animation library's GeoBone: a baked bone with its cubes and children, and the mutable pose the models write every frame.
package com.evtenia.jerry.internal.animation.cache.object;

import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * The setters here only record change flags that nothing can read back, while the library's bones
 * also report them through hasRotationChanged and its siblings.
 */
public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX, pivotY, pivotZ;

    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private boolean childrenHidden;
    private boolean rotationChanged, positionChanged, scaleChanged;
    private BoneSnapshot initialSnapshot;

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    @Override public String getName() { return name; }
    @Override public GeoBone getParent() { return parent; }
    @Override public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public float getRotZ() { return rotZ; }
    @Override public float getPosX() { return posX; }
    @Override public float getPosY() { return posY; }
    @Override public float getPosZ() { return posZ; }
    @Override public float getScaleX() { return scaleX; }
    @Override public float getScaleY() { return scaleY; }
    @Override public float getScaleZ() { return scaleZ; }

    @Override public void setRotX(float value) { rotX = value; rotationChanged = true; }
    @Override public void setRotY(float value) { rotY = value; rotationChanged = true; }
    @Override public void setRotZ(float value) { rotZ = value; rotationChanged = true; }
    @Override public void setPosX(float value) { posX = value; positionChanged = true; }
    @Override public void setPosY(float value) { posY = value; positionChanged = true; }
    @Override public void setPosZ(float value) { posZ = value; positionChanged = true; }
    @Override public void setScaleX(float value) { scaleX = value; scaleChanged = true; }
    @Override public void setScaleY(float value) { scaleY = value; scaleChanged = true; }
    @Override public void setScaleZ(float value) { scaleZ = value; scaleChanged = true; }

    @Override public float getPivotX() { return pivotX; }
    @Override public float getPivotY() { return pivotY; }
    @Override public float getPivotZ() { return pivotZ; }

    @Override public boolean isHidden() { return hidden; }
    /**
     * This hides only this bone; the library's setHidden also hides the children.
     */
    @Override public void setHidden(boolean hidden) { this.hidden = hidden; }
    @Override public boolean isHidingChildren() { return childrenHidden; }
    @Override public void setChildrenHidden(boolean hideChildren) { childrenHidden = hideChildren; }

    @Override
    public void resetStateChanges() {
        rotationChanged = false;
        positionChanged = false;
        scaleChanged = false;
    }

    @Override
    public BoneSnapshot getInitialSnapshot() {
        if (initialSnapshot == null) saveInitialSnapshot();
        return initialSnapshot;
    }

    @Override
    public void saveInitialSnapshot() {
        initialSnapshot = new BoneSnapshot(this);
    }

    @Override
    public String toString() {
        return "GeoBone{" + name + "}";
    }
}
