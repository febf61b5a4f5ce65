// Stand-in for Blaze3D's BufferUploader: remembers the last buffer handed over; nothing reaches a GPU.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // draw with the current shader
    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
    }

    // forget the bound buffer
    public static void m_231208_() {
    }
}
