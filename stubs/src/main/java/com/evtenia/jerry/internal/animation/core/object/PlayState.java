// Stand-in for the animation library's PlayState: what a state handler answers each frame.
package com.evtenia.jerry.internal.animation.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
