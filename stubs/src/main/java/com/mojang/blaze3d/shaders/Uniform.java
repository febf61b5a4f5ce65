// Stand-in for Blaze3D's Uniform: a named shader value that keeps the floats last set on it.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private float[] values = new float[0];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        values = new float[] {x};
    }

    public void m_5889_(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    public void m_5805_(float x, float y, float z, float w) {
        values = new float[] {x, y, z, w};
    }

    // column-major matrix
    public void m_5679_(Matrix4f matrix) {
        values = matrix.get(new float[16]);
    }
}
