// Stand-in for Minecraft's GuiGraphics: draws nothing, but records every string and widget drawn so a console can print the screen.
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

    // fill
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    // fillGradient
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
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
