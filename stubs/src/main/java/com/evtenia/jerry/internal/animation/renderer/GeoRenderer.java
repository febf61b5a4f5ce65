// Stand-in for the animation library's GeoRenderer: what a layer needs from the renderer it sits on.
package com.evtenia.jerry.internal.animation.renderer;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;

public interface GeoRenderer<T extends GeoAnimatable> {
}

