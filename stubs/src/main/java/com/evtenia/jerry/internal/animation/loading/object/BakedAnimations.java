// Stand-in for the animation library's BakedAnimations: the clips of one animation file by name, with their length in ticks and loop flag.
package com.evtenia.jerry.internal.animation.loading.object;

import java.util.Map;

public record BakedAnimations(Map<String, Animation> animations) {
    // Length in ticks, or -1 for an unknown clip.
    public double lengthOf(String name) {
        Animation animation = animations.get(name);
        return animation == null ? -1 : animation.length();
    }

    public record Animation(String name, double length, boolean loop) {
    }
}
