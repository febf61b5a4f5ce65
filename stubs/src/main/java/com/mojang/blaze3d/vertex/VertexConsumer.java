// Stand-in for Blaze3D's VertexConsumer: the vertex-writing interface; the base calls and a few helpers that transform and forward to them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    // position
    VertexConsumer m_5483_(double x, double y, double z);

    // colour 0..255
    VertexConsumer m_6122_(int r, int g, int b, int a);

    // texture coordinates
    VertexConsumer m_7421_(float u, float v);

    // overlay coordinates
    VertexConsumer m_7122_(int u, int v);

    // light coordinates
    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    // ends the vertex
    void m_5752_();

    // default colour
    void m_7404_(int r, int g, int b, int a);

    void m_141991_();

    // colour 0..1
    default VertexConsumer color(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    // packed overlay
    default VertexConsumer m_86008_(int overlay) {
        return m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    // packed light
    default VertexConsumer m_85969_(int light) {
        return m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    // position through a matrix
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1f));
        return m_5483_(v.x, v.y, v.z);
    }

    // normal through a matrix
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(n.x, n.y, n.z);
    }

    // a whole vertex at once
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        color(r, g, b, a);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }
}
