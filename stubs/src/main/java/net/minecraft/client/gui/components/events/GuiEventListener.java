// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse, key and text input and can hold focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    // mouseClicked
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    // keyPressed
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        return false;
    }

    // charTyped
    default boolean m_5534_(char character, int modifiers) {
        return false;
    }

    // isMouseOver
    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    // setFocused / isFocused
    void m_93692_(boolean focused);

    boolean m_93696_();
}
