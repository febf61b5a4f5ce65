// Stand-in for the animation library's GeckoLibCache: the baked models and animations by resource location.
package com.evtenia.jerry.internal.animation.cache;

import com.evtenia.jerry.internal.animation.cache.object.BakedGeoModel;
import com.evtenia.jerry.internal.animation.loading.object.BakedAnimations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Both maps start empty and nothing here loads them; the library's getters throw when it was never
 * initialized.
 */
public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = Collections.synchronizedMap(new HashMap<>());

    private GeckoLibCache() {}

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }
}
