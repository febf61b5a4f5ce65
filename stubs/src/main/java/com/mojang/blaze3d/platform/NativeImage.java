// Stand-in for Blaze3D's NativeImage: a width x height array of ABGR pixels in memory, read from PNG bytes with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // read a PNG; pixels come out as ABGR
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) throw new IOException("Could not load image: not a readable PNG");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        int[] argb = read.getRGB(0, 0, image.width, image.height, null, 0, image.width);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            image.pixels[i] = c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF;
        }
        return image;
    }

    // width
    public int m_84982_() {
        return width;
    }

    // height
    public int m_85084_() {
        return height;
    }

    // pixel at x, y (ABGR)
    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    // set pixel at x, y (ABGR)
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    // copy every pixel of a same-sized image
    public void m_85054_(NativeImage other) {
        if (other.width != width || other.height != height)
            throw new IllegalArgumentException("Image size mismatch");
        if (pixels == null || other.pixels == null) throw new IllegalStateException("Image is not allocated.");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
