// Stand-in for Blaze3D's VertexBuffer: upload, binding and drawing do nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;

    public VertexBuffer(Usage usage) {
    }

    // bind
    public void m_85921_() {
        bound = this;
    }

    // unbind
    public static void m_85931_() {
        bound = null;
    }

    // upload
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
    }

    // draw with a shader: nothing to draw on
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
