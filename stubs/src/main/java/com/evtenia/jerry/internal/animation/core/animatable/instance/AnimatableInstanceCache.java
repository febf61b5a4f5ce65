// Stand-in for the animation library's AnimatableInstanceCache: one AnimatableManager per instance id, made (and its controllers registered) on first use.
package com.evtenia.jerry.internal.animation.core.animatable.instance;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.animation.AnimatableManager;

import java.util.HashMap;
import java.util.Map;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return (AnimatableManager<T>) managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(animatable));
    }

    // The manager already made for the id, or null; makes none (for the host's display).
    public synchronized AnimatableManager<?> existing(long uniqueId) {
        return managers.get(uniqueId);
    }
}
