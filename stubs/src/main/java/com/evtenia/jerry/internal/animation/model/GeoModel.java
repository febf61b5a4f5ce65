// Stand-in for the animation library's GeoModel: names an animatable's geometry, texture and animations, and runs its per-frame animation pass.
package com.evtenia.jerry.internal.animation.model;

import com.evtenia.jerry.internal.animation.cache.GeckoLibCache;
import com.evtenia.jerry.internal.animation.cache.object.BakedGeoModel;
import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.animation.AnimatableManager;
import com.evtenia.jerry.internal.animation.core.animation.AnimationProcessor;
import com.evtenia.jerry.internal.animation.core.animation.AnimationState;

import net.minecraft.resources.ResourceLocation;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    // The baked model stored under location; fails when nothing is.
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) throw new IllegalStateException("Unable to find model " + location);
        return model;
    }

    // One frame: activate the model, run the base pass and controllers of the instance, then the custom pose.
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        processor.setActiveModel(getBakedModel(getModelResource(animatable)));
        double tick = animatable.getTick(animatable) + state.getPartialTick();
        processor.tickAnimation(manager, tick, state,
                GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable)));
        setCustomAnimations(animatable, instanceId, state);
    }

    // Runs after the base pass; models override it to write bones by hand.
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
