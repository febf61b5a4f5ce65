// Stand-in for the animation library's GeoRenderer: what a layer needs from the renderer it sits on.
package com.evtenia.jerry.internal.animation.renderer;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.model.GeoModel;
import com.evtenia.jerry.internal.animation.renderer.layer.GeoRenderLayer;

import java.util.List;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T>> getRenderLayers();
}
