// Stand-in for Minecraft's EditBox: a one-line text field with a real value, cursor, selection, length limit, hint and display formatter.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int frame;
    private boolean editable = true;
    private Component hint;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // setMaxLength: cuts the value down when it is longer
    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            moveCursorTo(cursorPos);
        }
    }

    // setValue
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
    }

    // getValue
    public String m_94155_() {
        return value;
    }

    // setHint
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    // setFormatter: how the value is shown (the value itself is unchanged)
    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    // tick: the cursor blink counter
    public void m_94120_() {
        frame++;
    }

    // Moves the cursor and drops the selection.
    public void moveCursorTo(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        highlightPos = cursorPos;
    }

    // Inserts text in place of the selection, keeps to the length limit and the filter
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = filtered(text);
        if (insert.length() > room) insert = insert.substring(0, Math.max(0, room));
        String next = value.substring(0, start) + insert + value.substring(end);
        value = next;
        moveCursorTo(start + insert.length());
    }

    // Drops control characters and the section sign, as chat does.
    private static String filtered(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (c != '\u00a7' && c >= ' ' && c != 127) out.append(c);
        return out.toString();
    }

    // deleteChars: negative deletes before the cursor; a selection goes first
    private void delete(int count) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        value = next;
        moveCursorTo(from);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!m_93696_() || !editable || !f_93623_ || character < ' ' || character == 127 || character == '\u00a7') return false;
        insertText(Character.toString(character));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        boolean control = (modifiers & 2) != 0;
        switch (key) {
            case 259 -> { if (editable) delete(-1); return true; }      // backspace
            case 261 -> { if (editable) delete(1); return true; }       // delete
            case 263 -> { moveCursorTo(cursorPos - 1); return true; }       // left
            case 262 -> { moveCursorTo(cursorPos + 1); return true; }       // right
            case 268 -> { moveCursorTo(0); return true; }                   // home
            case 269 -> { moveCursorTo(value.length()); return true; }      // end
            default -> {
                if (control && key == 65) {                             // select all
                    cursorPos = value.length();
                    highlightPos = 0;
                    return true;
                }
                return false;
            }
        }
    }

    // A click inside focuses the box and puts the cursor at the clicked character.
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int offset = (int) mouseX - m_252754_() - 4;
        moveCursorTo(font.m_92834_(value, Math.max(0, offset)).length());
    }

    @Override
    public void m_7435_(net.minecraft.client.sounds.SoundManager sounds) {
    }

    // The text as shown: formatted when a formatter is set, else the value; the hint when empty.
    public String displayed() {
        if (value.isEmpty() && hint != null && !m_93696_()) return hint.getString();
        if (formatter == null) return value;
        return FormattedCharSequence.plain(formatter.apply(value, 0));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(font, font.m_92834_(displayed(), f_93618_ - 8), m_252754_() + 4,
                m_252907_() + (f_93619_ - 8) / 2, 0xFFE0E0E0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(m_6035_().getString() + ": " + value));
    }
}
