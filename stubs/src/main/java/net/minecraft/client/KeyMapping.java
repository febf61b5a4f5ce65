// Stand-in for Minecraft's KeyMapping: a named key binding with its code, category, held state and queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    // every mapping made, by name
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int code;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.category = category;
        ALL.put(name, this);
    }

    // Looks a mapping up by its name, such as "key.jerry.microphone"; null when none has it.
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Collection<KeyMapping> all() {
        return ALL.values();
    }

    public String name() {
        return name;
    }

    public InputConstants.Type type() {
        return type;
    }

    public int code() {
        return code;
    }

    // isDown
    public boolean m_90857_() {
        return down;
    }

    // setDown: a press (up to down) queues one click
    public void m_7249_(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    // consumeClick: true once per queued press
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    // matches a keyboard key (by key code, or by scan code for scan-code bindings)
    public boolean m_90832_(int key, int scanCode) {
        if (type == InputConstants.Type.KEYSYM) return key != -1 && key == code;
        return type == InputConstants.Type.SCANCODE && scanCode == code;
    }

    // matches a mouse button
    public boolean m_90830_(int button) {
        return type == InputConstants.Type.MOUSE && button == code;
    }

    // The bound key's display name: letters and digits as themselves, mouse buttons numbered.
    public Component m_90863_() {
        if (type == InputConstants.Type.MOUSE) return Component.m_237113_("Button " + (code + 1));
        if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) return Component.m_237113_(String.valueOf((char) code));
        if (code == 32) return Component.m_237113_("Space");
        return Component.m_237113_("Key " + code);
    }
}
