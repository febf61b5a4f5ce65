// Stand-in for Blaze3D's Window: a frame size and the GUI scale computed from it; no real window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height) {
        resize(width, height);
    }

    // resize; the GUI scale is the largest that keeps at least 320 x 240 scaled pixels
    public void resize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        int scale = 1;
        while (this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    // frame width and height
    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    // scaled width and height
    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    // GUI scale
    public double m_85449_() {
        return guiScale;
    }
}
