// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed, for running the mod without the game.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    // turns a translation key into its text; the host may put a language table here (default: the key itself)
    public static volatile Function<String, String> translator = key -> key;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String contentsText() {
        if (literal != null) return literal;
        String pattern = translator.apply(key);
        if (pattern == null) pattern = key;
        if (args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // String.format accepts any Java format specifier, while the game's translations only
            // understand the %s and %1$s forms.
            return String.format(pattern, plain);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    // setStyle
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    // append(text)
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    // append
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    // withStyle(operator)
    public MutableComponent m_130938_(UnaryOperator<Style> operator) {
        return m_6270_(operator.apply(style));
    }

    // withStyle(format)
    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    @Override
    public MutableComponent m_6879_() {
        return new MutableComponent(literal, key, args);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.style = style;
        // Copies each sibling deeply, while the game's copy puts the same sibling objects into a
        // new list.
        for (Component sibling : siblings) copy.siblings.add(sibling.m_6881_());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(other.literal, literal) && Objects.equals(other.key, key)
            && Arrays.equals(other.args, args) && other.style.equals(style) && other.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // Gives the plain text here, while the game's toString prints a debug form with contents
        // and style.
        return getString();
    }
}
