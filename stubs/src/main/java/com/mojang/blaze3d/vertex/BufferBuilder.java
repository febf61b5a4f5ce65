// Stand-in for Blaze3D's BufferBuilder: counts the vertices of one build and drops their data; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    // begin
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        this.format = format;
        vertices = 0;
    }

    // building
    public boolean m_85732_() {
        return building;
    }

    // discard the current build
    public void m_85730_() {
        building = false;
        vertices = 0;
    }

    // end: hands back what was built
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        RenderedBuffer done = new RenderedBuffer(format, mode, vertices);
        vertices = 0;
        return done;
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }

    @Override
    public void m_5752_() {
        if (building) vertices++;
    }

    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    // A finished build: its format, mode and vertex count.
    public record RenderedBuffer(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
    }
}
