// Stand-in for the animation library's EntityModelData: an entity's sitting, child and head angles (degrees) for one frame.
package com.evtenia.jerry.internal.animation.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
