// Stand-in for Minecraft's GuiGraphics: draws nothing, but records every string, widget and filled rectangle drawn so a console can print the screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<String> strings = new ArrayList<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    // Every rectangle filled so far: x1, y1, x2, y2 and the ARGB color (the first color of a gradient).
    private final List<int[]> fills = new ArrayList<>();
    // Lines that say what a HUD overlay or a render event filled (see noteFills).
    private final List<String> notes = new ArrayList<>();
    private int scissors;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    // Every string drawn so far, in order.
    public List<String> strings() {
        return Collections.unmodifiableList(strings);
    }

    // Every widget drawn so far, in order.
    public List<AbstractWidget> widgets() {
        return Collections.unmodifiableList(widgets);
    }

    public List<int[]> fills() {
        return Collections.unmodifiableList(fills);
    }

    public List<String> notes() {
        return Collections.unmodifiableList(notes);
    }

    /**
     * Notes what was filled since fill number from, if anything: how many rectangles and the largest, e.g.
     * "veil: 1 fill, largest 0,0 to 427,240 (full screen) #ff000000".
     */
    public void noteFills(String who, int from, int width, int height) {
        if (fills.size() <= from) return;
        List<int[]> drawn = fills.subList(from, fills.size());
        int[] largest = drawn.get(0);
        for (int[] fill : drawn)
            if ((long) (fill[2] - fill[0]) * (fill[3] - fill[1]) > (long) (largest[2] - largest[0]) * (largest[3] - largest[1])) largest = fill;
        boolean full = largest[0] <= 0 && largest[1] <= 0 && largest[2] >= width && largest[3] >= height;
        notes.add(String.format("%s: %d fill%s, largest %d,%d to %d,%d%s #%08x", who, drawn.size(), drawn.size() == 1 ? "" : "s",
                largest[0], largest[1], largest[2], largest[3], full ? " (full screen)" : "", largest[4]));
    }

    // Records a widget as drawn; widgets call it from their render.
    public void widget(AbstractWidget widget) {
        widgets.add(widget);
    }

    // pose
    public PoseStack m_280168_() {
        return pose;
    }

    // drawString: recorded; returns the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        strings.add(text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    // fill: recorded
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[] {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color});
    }

    // fillGradient: recorded with its top color
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        m_280509_(x1, y1, x2, y2, colorFrom);
    }

    // blit of a texture region
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    // renderItem
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    // enableScissor / disableScissor
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissors++;
    }

    public void m_280618_() {
        if (scissors > 0) scissors--;
    }

    // flush: ends the open batches
    public void m_280262_() {
        if (bufferSource != null) bufferSource.m_109911_();
    }
}
