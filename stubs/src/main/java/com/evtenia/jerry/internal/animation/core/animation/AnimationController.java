// Stand-in for the animation library's AnimationController: asks its state handler for a RawAnimation each frame and steps through its stages by tick.
package com.evtenia.jerry.internal.animation.core.animation;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.object.PlayState;
import com.evtenia.jerry.internal.animation.loading.object.BakedAnimations;

import java.util.List;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;

    private RawAnimation currentRawAnimation;
    private int stageIndex;
    private double stageStartTick = -1;
    private double changeTick = -1;
    private double animationTick;
    private boolean needsAnimationReload;
    private State animationState = State.STOPPED;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() { return name; }

    // The next animation set starts from its first stage even when it equals the current one.
    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            stageIndex = 0;
            stageStartTick = -1;
            changeTick = -1;
            animationState = State.TRANSITIONING;
            needsAnimationReload = false;
        }
    }

    public void stop() {
        currentRawAnimation = null;
        stageIndex = 0;
        stageStartTick = -1;
        animationTick = 0;
        animationState = State.STOPPED;
    }

    // One frame: run the state handler, then advance the stages to tick. Clip lengths come from animations when known;
    // a play-once clip of unknown length holds.
    public void process(AnimationState<T> state, double tick, BakedAnimations animations) {
        state.withController(this);
        if (stateHandler.handle(state) == PlayState.STOP || currentRawAnimation == null) {
            stop();
            return;
        }
        if (stageStartTick < 0) stageStartTick = tick;
        if (changeTick < 0) changeTick = tick;
        List<RawAnimation.Stage> stages = currentRawAnimation.getAnimationStages();
        while (animationState != State.STOPPED) {
            RawAnimation.Stage stage = stages.get(stageIndex);
            double length = animations == null ? -1 : animations.lengthOf(stage.animationName());
            if (stage.loop() || length < 0 || tick - stageStartTick < length) break;
            if (stageIndex + 1 < stages.size()) {
                stageStartTick += length;
                stageIndex++;
            } else {
                // The last clip played once: hold on its end.
                stageStartTick = tick - length;
                animationState = State.STOPPED;
            }
        }
        animationTick = tick - stageStartTick;
        if (animationState == State.TRANSITIONING && tick - changeTick >= transitionLength) {
            animationState = State.RUNNING;
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }
}
