// Stand-in for Minecraft's Font: measures text with fixed glyph widths (6 pixels, 4 for a space); drawing into the world does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

public class Font {
    public Font() {
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    private static int glyph(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    // width
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += glyph(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    // plainSubstrByWidth: the longest start of text that fits in width
    public String m_92834_(String text, int width) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            if (used + glyph(codePoint) > width) break;
            used += glyph(codePoint);
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    // drawInBatch: nothing is drawn; returns the x after the text
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }
}
