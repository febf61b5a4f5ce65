// Stand-in for Blaze3D's Uniform: a named shader value; setting it does nothing, as nothing draws.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    public Uniform(String name) {
    }

    public void m_5985_(float x) {
    }

    public void m_5889_(float x, float y, float z) {
    }

    public void m_5805_(float x, float y, float z, float w) {
    }

    // column-major matrix
    public void m_5679_(Matrix4f matrix) {
    }
}
