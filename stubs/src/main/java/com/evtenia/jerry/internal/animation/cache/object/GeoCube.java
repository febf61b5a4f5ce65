// Stand-in for the animation library's GeoCube: a baked cube's six faces (null where a face has no texture), pivot (pixels), rotation (radians) and size.
package com.evtenia.jerry.internal.animation.cache.object;

import org.joml.Vector3f;

public record GeoCube(GeoQuad[] quads, Vector3f pivot, Vector3f rotation, Vector3f size, double inflate, boolean mirror) {
}
