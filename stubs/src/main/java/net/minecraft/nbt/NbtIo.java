// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format (plain or gzip), for running the mod without the game.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    // readCompressed: gzip stream with a named root compound
    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        return readCompressed(stream);
    }

    // read: a named root compound from a plain data input
    public static CompoundTag m_128928_(DataInput input) throws IOException {
        return read(input);
    }

    public static CompoundTag readCompressed(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        // Leaves the decompressing stream, and so the given stream, open; Minecraft's
        // readCompressed closes it once the root compound is read.
        return read(input);
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return readCompressed(stream);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, output);
        output.close();
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (OutputStream stream = new FileOutputStream(file)) {
            writeCompressed(tag, stream);
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readPayload(input, type, 0);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        // Nesting that is too deep throws a checked IOException here, while Minecraft throws an
        // unchecked RuntimeException for the same depth.
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[length(in)];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING:
                return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int size = length(in);
                // Minecraft also rejects a non-empty list with no element type with an unchecked
                // exception, not an IOException.
                if (element == Tag.TAG_END && size > 0) throw new IOException("Missing type on ListTag");
                List<Tag> items = new ArrayList<>(Math.min(size, 1024));
                for (int i = 0; i < size; i++) items.add(readPayload(in, element, depth + 1));
                return new ListTag(items, size == 0 ? (byte) Tag.TAG_END : element);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new HashMap<>();
                byte entry;
                while ((entry = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    map.put(name, readPayload(in, entry, depth + 1));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(in)];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[length(in)];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }
}
