// Stand-in for Minecraft's Component: chat text made of its own contents, a style and appended siblings, for running the mod without the game.
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    // literal
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    // translatable
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    // empty
    static MutableComponent m_237119_() {
        return new MutableComponent("", null, new Object[0]);
    }

    // getSiblings
    List<Component> m_7360_();

    // this component's own text, without siblings
    String contentsText();

    // the whole plain text: own contents then every sibling's
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(contentsText());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    // plainCopy: the contents alone, no style or siblings
    MutableComponent m_6879_();

    // copy: contents, style and siblings
    MutableComponent m_6881_();
}
