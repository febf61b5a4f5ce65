// Stand-in for the animation library's GeoAnimatable: anything with controllers and an instance cache.
package com.evtenia.jerry.internal.animation.core.animatable;

import com.evtenia.jerry.internal.animation.core.animatable.instance.AnimatableInstanceCache;
import com.evtenia.jerry.internal.animation.core.animation.AnimatableManager;

public interface GeoAnimatable {
    // Adds this object's controllers; called once per manager, when the manager is first made.
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    // Current age in ticks, the clock the controllers run on.
    double getTick(Object object);
}
