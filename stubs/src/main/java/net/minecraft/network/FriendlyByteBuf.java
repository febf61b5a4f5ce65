// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with the game's var-ints, strings, UUIDs, enums, ids, positions and NBT, for running the mod without the game.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps the given buffer and offers only these methods, while the game's FriendlyByteBuf extends
 * ByteBuf and has all of its methods.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // writeVarInt: seven bits a byte, low first
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    // readVarInt
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalArgumentException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    // writeUtf with a length limit in characters
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Throws IllegalStateException and checks only the character count, while the game's
        // writeUtf throws EncoderException and also limits the encoded bytes to three per allowed
        // character.
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    // writeUtf
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING_LENGTH);
    }

    // readUtf with a length limit in characters
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // Both length errors here are IllegalArgumentException, while the game's readUtf throws
        // netty's DecoderException.
        if (length > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    // readUtf
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    // writeUUID
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    // readUUID
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    // writeEnum
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    // readEnum
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    // writeResourceLocation
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    // readResourceLocation
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(MAX_STRING_LENGTH));
    }

    // writeBlockPos
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    // readBlockPos
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(source.readLong());
    }

    // writeOptional
    public <T> void m_236835_(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    // readOptional
    public <T> Optional<T> m_236860_(Function<FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    // the plain values the callers write and read, straight on the wrapped buffer

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }
}
