// Stand-in for Minecraft's Style: colour, text styles and click and hover events of chat text, immutable, for running the mod without the game.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    // EMPTY
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    // getColor as rgb, or null
    public Integer color() {
        return color;
    }

    // isBold
    public boolean m_131154_() {
        return Boolean.TRUE.equals(bold);
    }

    // isItalic
    public boolean m_131161_() {
        return Boolean.TRUE.equals(italic);
    }

    // isUnderlined
    public boolean m_131171_() {
        return Boolean.TRUE.equals(underlined);
    }

    // getClickEvent
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    // getHoverEvent
    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    // isEmpty
    public boolean m_131179_() {
        return this.equals(f_131099_);
    }

    // withColor(ChatFormatting)
    public Style m_131140_(ChatFormatting formatting) {
        return new Style(formatting == null ? null : formatting.m_126665_(), bold, italic, underlined, clickEvent, hoverEvent);
    }

    // withColor(rgb)
    public Style m_178520_(int rgb) {
        return new Style(rgb, bold, italic, underlined, clickEvent, hoverEvent);
    }

    // withBold
    public Style m_131136_(Boolean value) {
        return new Style(color, value, italic, underlined, clickEvent, hoverEvent);
    }

    // withItalic
    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, underlined, clickEvent, hoverEvent);
    }

    // withUnderlined
    public Style m_131162_(Boolean value) {
        return new Style(color, bold, italic, value, clickEvent, hoverEvent);
    }

    // withClickEvent
    public Style m_131142_(ClickEvent event) {
        return new Style(color, bold, italic, underlined, event, hoverEvent);
    }

    // withHoverEvent
    public Style m_131144_(HoverEvent event) {
        return new Style(color, bold, italic, underlined, clickEvent, event);
    }

    // applyFormat: a colour replaces the colour, a style is switched on, RESET clears
    public Style m_131157_(ChatFormatting formatting) {
        switch (formatting) {
            case BOLD:
                return m_131136_(true);
            case ITALIC:
                return m_131155_(true);
            case UNDERLINE:
                return m_131162_(true);
            case RESET:
                return f_131099_;
            case OBFUSCATED:
            case STRIKETHROUGH:
                return this;
            default:
                return m_131140_(formatting);
        }
    }

    // applyTo: this style over a parent style
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined, clickEvent != null ? clickEvent : parent.clickEvent,
            hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
            && Objects.equals(s.underlined, underlined) && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
            + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
