// Stand-in for Minecraft's FormattedCharSequence: styled text handed out one code point at a time, for running the mod without the game.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    // accept: walks the text into sink; false when the sink stopped early
    boolean m_13731_(FormattedCharSink sink);

    // forward: text in one style
    static FormattedCharSequence m_13714_(String text, Style style) {
        return text.isEmpty() ? f_13691_ : sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.m_6411_(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    // the plain text
    static String plain(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.m_13731_((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
