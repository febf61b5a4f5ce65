// Stand-in for the animation library's GeoQuad: one face of a baked cube, its four vertices, unit normal and facing.
package com.evtenia.jerry.internal.animation.cache.object;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {
}
