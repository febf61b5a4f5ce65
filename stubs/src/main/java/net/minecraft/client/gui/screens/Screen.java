// Stand-in for Minecraft's Screen: a titled page that lays out real widgets on init, passes clicks, keys and typed text to them, and draws them into a GuiGraphics.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    // The widgets laid out by init, in order.
    public List<AbstractWidget> widgets() {
        return Collections.unmodifiableList(widgets);
    }

    // "ClassName \"title\"" for console lines.
    public static String describe(Screen screen) {
        return screen.getClass().getSimpleName() + " \"" + screen.title.getString() + "\"";
    }

    // init(minecraft, width, height): takes the size and lays the widgets out again
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    // init: the screen's own layout
    protected void m_7856_() {
    }

    // rebuildWidgets
    protected void m_232761_() {
        widgets.clear();
        focused = null;
        m_7856_();
    }

    // resize
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    // addRenderableWidget
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    // getFocused; setFocused moves the focus flag
    public GuiEventListener m_7222_() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    // render: the widgets, in order
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    // tick
    public void m_86600_() {
    }

    // The widget under the pointer takes focus and the click.
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                if (widgets.contains(widget)) setFocused(widget);
                return true;
            }
        }
        return false;
    }

    // keyPressed: Escape closes when allowed, other keys go to the focused widget
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    // charTyped
    public boolean m_5534_(char character, int modifiers) {
        return focused != null && focused.m_5534_(character, modifiers);
    }

    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    // onClose
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    // removed
    public void m_7861_() {
    }
}
