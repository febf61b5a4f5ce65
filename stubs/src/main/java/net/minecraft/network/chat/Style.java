// Stand-in for Minecraft's Style: colour, text styles and click and hover events of chat text, immutable, for running the mod without the game.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    // EMPTY
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    /**
     * The colour is kept as the formatting's plain Integer, unlike Minecraft's Style, which holds
     * a TextColor.
     */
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

    // withColor(ChatFormatting)
    public Style m_131140_(ChatFormatting formatting) {
        return new Style(formatting == null ? null : formatting.m_126665_(), bold, italic, underlined, clickEvent, hoverEvent);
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
