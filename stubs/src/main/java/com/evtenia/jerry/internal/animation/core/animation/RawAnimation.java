// Stand-in for the animation library's RawAnimation: an ordered list of named clips, each played once or looped; equal when the stages are equal.
package com.evtenia.jerry.internal.animation.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    // Plays the clip once, then moves to the next stage.
    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, false));
        return this;
    }

    // Loops the clip; later stages are never reached.
    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return Collections.unmodifiableList(stages);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    public record Stage(String animationName, boolean loop) {
    }
}
