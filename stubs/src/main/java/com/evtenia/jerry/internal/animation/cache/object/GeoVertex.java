// Stand-in for the animation library's GeoVertex: a baked vertex, position in blocks and normalised texture coordinates.
package com.evtenia.jerry.internal.animation.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
