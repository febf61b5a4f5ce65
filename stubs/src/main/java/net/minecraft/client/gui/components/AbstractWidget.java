// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen with a message, hover, focus and active flags; rendering records it into the GuiGraphics.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public abstract class AbstractWidget implements GuiEventListener {
    private int x;
    private int y;
    protected int f_93618_;
    protected int f_93619_;
    private Component message;
    protected boolean hovered;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    // render: tracks hover, records the widget and lets it draw itself
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        // Recording the widget into the GuiGraphics is this stub's own step and is not in
        // Minecraft's render; the console reads the drawn widgets back from that list.
        graphics.widget(this);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    // renderWidget
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    // updateWidgetNarration
    protected abstract void m_168797_(NarrationElementOutput output);

    // defaultButtonNarrationText
    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, message);
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public int m_5711_() {
        return f_93618_;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    // isHovered
    public boolean m_274382_() {
        return hovered;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    // A left click inside an active widget plays the click and calls onClick.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        Minecraft game = Minecraft.m_91087_();
        if (game != null) m_7435_(game.m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    // onClick
    public void m_5716_(double mouseX, double mouseY) {
    }

    // playDownSound: the button click
    public void m_7435_(SoundManager sounds) {
        sounds.m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvent.m_262824_(new ResourceLocation("minecraft:ui.button.click")), 1.0F, 0.25F));
    }
}
