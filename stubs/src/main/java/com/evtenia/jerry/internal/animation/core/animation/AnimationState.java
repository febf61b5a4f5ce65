// Stand-in for the animation library's AnimationState: one frame's inputs (partial tick, limb swing, moving, extra data) handed to state handlers and models.
package com.evtenia.jerry.internal.animation.core.animation;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.object.DataTicket;
import com.evtenia.jerry.internal.animation.core.object.PlayState;

import java.util.HashMap;
import java.util.Map;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float limbSwing;
    private final float limbSwingAmount;
    private final float partialTick;
    private final boolean isMoving;
    private final Map<DataTicket<?>, Object> data = new HashMap<>();
    private AnimationController<T> controller;
    private double animationTick;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public float getPartialTick() { return partialTick; }
    public boolean isMoving() { return isMoving; }

    // The animatable's age in ticks at this frame, partial tick included.
    public double getAnimationTick() { return animationTick; }

    public void setAnimationTick(double tick) { animationTick = tick; }

    public AnimationController<T> getController() { return controller; }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> ticket) {
        return (D) data.get(ticket);
    }

    public <D> void setData(DataTicket<D> ticket, D value) {
        data.put(ticket, value);
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    // Sets the animation on the current controller and keeps playing.
    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
