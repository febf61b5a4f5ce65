// Stand-in for Blaze3D's VertexBuffer: keeps the vertex count of its last upload; binding and drawing do nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private int vertices;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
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
        if (closed) return;
        vertices = buffer.vertexCount();
    }

    // draw with a shader: nothing to draw on
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
        vertices = 0;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
