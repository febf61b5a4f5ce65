// Stand-in launcher: reads back the text NBT (SNBT) that the tags' toString writes, for the world's save files, which a user may edit.
package net.minecraftforge.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Parses SNBT text into tags by recursive descent over one shared cursor. It reads less than the
 * game's own SNBT reader: unquoted text that is not a number fails here instead of becoming a
 * string, true and false are not read as bytes, single-quoted strings are not read, and a decimal
 * with no suffix such as 1.5 fails instead of becoming a double.
 */
final class Snbt {
    private final String text;
    private int at;

    private Snbt(String text) {
        this.text = text;
    }

    // The compound a file holds; white space between the parts is allowed.
    static CompoundTag read(String text) throws IOException {
        Snbt in = new Snbt(text);
        Tag tag = in.value();
        if (!(tag instanceof CompoundTag compound) || in.peek() != 0) throw in.fault("a single compound");
        return compound;
    }

    // {key:value,...}, [value,...], [B;...], [I;...], [L;...], "text", or a number with its type's suffix.
    private Tag value() throws IOException {
        if (take('{')) {
            CompoundTag tag = new CompoundTag();
            if (take('}')) return tag;
            do {
                String key = peek() == '"' ? string() : token();
                expect(':');
                tag.m_128365_(key, value());
            } while (take(','));
            expect('}');
            return tag;
        }
        if (take('[')) {
            char kind = "BIL".indexOf(peek()) >= 0 && text.startsWith(";", at + 1) ? text.charAt(at) : 0;
            if (kind != 0) at += 2;
            List<Tag> items = new ArrayList<>();
            if (!take(']')) {
                do items.add(value()); while (take(','));
                expect(']');
            }
            int n = items.size();
            if (kind == 'B') {
                byte[] data = new byte[n];
                for (int i = 0; i < n; i++) data[i] = ((NumericTag) items.get(i)).m_7063_();
                return new ByteArrayTag(data);
            }
            if (kind == 'I') return new IntArrayTag(items.stream().mapToInt(t -> ((NumericTag) t).m_7047_()).toArray());
            if (kind == 'L') return new LongArrayTag(items.stream().mapToLong(t -> ((NumericTag) t).m_7046_()).toArray());
            ListTag list = new ListTag();
            list.addAll(items);
            return list;
        }
        if (peek() == '"') return StringTag.m_129297_(string());
        String number = token();
        String digits = number.substring(0, Math.max(0, number.length() - 1));
        try {
            switch (Character.toLowerCase(number.isEmpty() ? ' ' : number.charAt(number.length() - 1))) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(digits));
                case 's': return ShortTag.valueOf(Short.parseShort(digits));
                case 'l': return LongTag.valueOf(Long.parseLong(digits));
                case 'f': return FloatTag.valueOf(Float.parseFloat(digits));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(digits));
                default: return IntTag.valueOf(Integer.parseInt(number));
            }
        } catch (NumberFormatException e) {
            throw fault("a value");
        }
    }

    // A quoted string; a backslash keeps the character after it.
    private String string() throws IOException {
        StringBuilder out = new StringBuilder();
        at++;
        while (at < text.length() && text.charAt(at) != '"') {
            if (text.charAt(at) == '\\') at++;
            if (at < text.length()) out.append(text.charAt(at++));
        }
        expect('"');
        return out.toString();
    }

    // An unquoted key or number: everything up to the next separator.
    private String token() {
        peek();
        int from = at;
        while (at < text.length() && ",:[]{}\"".indexOf(text.charAt(at)) < 0 && !Character.isWhitespace(text.charAt(at))) at++;
        return text.substring(from, at);
    }

    // The next character that is not white space (0 at the end).
    private char peek() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        return at < text.length() ? text.charAt(at) : 0;
    }

    private boolean take(char c) {
        if (peek() != c) return false;
        at++;
        return true;
    }

    private void expect(char c) throws IOException {
        if (!take(c)) throw fault("'" + c + "'");
    }

    private IOException fault(String wanted) {
        return new IOException("Expected " + wanted + " at character " + at);
    }
}
