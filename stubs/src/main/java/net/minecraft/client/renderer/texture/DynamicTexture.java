// Stand-in for Minecraft's DynamicTexture: a texture holding its NativeImage pixels in memory; upload counts, nothing reaches a GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
        m_117985_();
    }

    public DynamicTexture(int width, int height, boolean zeroed) {
        this(new NativeImage(width, height, zeroed));
    }

    // upload the pixels
    public void m_117985_() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture " + m_117963_());
        m_117963_();
        uploads++;
    }

    // the pixels
    public NativeImage m_117991_() {
        return pixels;
    }

    // replace the pixels, closing the old image
    public void m_117988_(NativeImage image) {
        if (pixels != null && pixels != image) pixels.close();
        pixels = image;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
