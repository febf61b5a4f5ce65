// Stand-in for the animation library's AnimatableManager: one animatable instance's controllers (registered on creation) and bone snapshots.
package com.evtenia.jerry.internal.animation.core.animation;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private final Map<String, BoneSnapshot> boneSnapshots = new HashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers)
            controllers.put(controller.getName(), (AnimationController<T>) controller);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    // Last pose remembered per bone name; the models write into it.
    public Map<String, BoneSnapshot> getBoneSnapshotCollection() {
        return boneSnapshots;
    }

    public static final class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();

        /**
         * This throws on a repeated name, where the library's registrar adds the controller anyway
         * and the later one of that name replaces the earlier.
         */
        public ControllerRegistrar add(AnimationController<?>... added) {
            for (AnimationController<?> controller : added) {
                // Names are unique within one animatable.
                for (AnimationController<?> existing : controllers)
                    if (existing.getName().equals(controller.getName()))
                        throw new IllegalArgumentException("Duplicate animation controller " + controller.getName());
                controllers.add(controller);
            }
            return this;
        }
    }
}
