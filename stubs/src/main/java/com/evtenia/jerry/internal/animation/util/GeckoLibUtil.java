// Stand-in for the animation library's GeckoLibUtil: makes an animatable's instance cache.
package com.evtenia.jerry.internal.animation.util;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    // Controllers are registered lazily, when the cache first hands out a manager.
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new AnimatableInstanceCache(animatable);
    }
}
