// Stand-in for Blaze3D's Tesselator: one shared BufferBuilder; ending a build draws nothing.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public BufferBuilder m_85915_() {
        return builder;
    }

    // end and draw
    public void m_85914_() {
        BufferUploader.drawWithShader(builder.m_231175_());
    }
}
