// Stand-in for Blaze3D's VertexSorting: how translucent quads are ordered; here each kind is a named key.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    // by distance from the origin
    VertexSorting f_276450_ = point -> point.lengthSquared();
    // by depth along z
    VertexSorting f_276633_ = point -> -point.z;

    // sort key of a point; lower draws later
    float key(Vector3f point);
}
