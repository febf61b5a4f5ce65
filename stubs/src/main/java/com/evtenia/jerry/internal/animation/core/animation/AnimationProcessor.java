// Stand-in for the animation library's AnimationProcessor: the active model's bones by name, and the per-frame base pass (rest pose, then controllers).
package com.evtenia.jerry.internal.animation.core.animation;

import com.evtenia.jerry.internal.animation.cache.object.BakedGeoModel;
import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;
import com.evtenia.jerry.internal.animation.loading.object.BakedAnimations;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();
    private BakedGeoModel activeModel;

    // Null when the active model has no such bone.
    public CoreGeoBone getBone(String boneName) {
        return bones.get(boneName);
    }

    public BakedGeoModel getActiveModel() {
        return activeModel;
    }

    // Registers the model's bones when the model changes; each bone's first pose becomes its rest pose.
    public void setActiveModel(BakedGeoModel model) {
        if (model == activeModel) return;
        activeModel = model;
        bones.clear();
        if (model != null)
            for (GeoBone bone : model.topLevelBones()) register(bone);
    }

    private void register(GeoBone bone) {
        bone.getInitialSnapshot();
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) register(child);
    }

    // Base pass: bones go back to rest (visibility is kept), then every controller runs at tick.
    public void tickAnimation(AnimatableManager<T> manager, double tick, AnimationState<T> state, BakedAnimations animations) {
        state.setAnimationTick(tick);
        Map<String, BoneSnapshot> snapshots = manager.getBoneSnapshotCollection();
        for (CoreGeoBone bone : bones.values()) {
            bone.resetToInitialPose();
            snapshots.computeIfAbsent(bone.getName(), name -> new BoneSnapshot(bone.getInitialSnapshot()));
        }
        for (AnimationController<T> controller : manager.getAnimationControllers().values())
            controller.process(state, tick, animations);
    }
}
