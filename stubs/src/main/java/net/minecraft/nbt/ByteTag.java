// Stand-in for Minecraft's ByteTag: a byte NBT value, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public ByteTag(byte value) {
        super(value, TAG_BYTE, "b");
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(m_7063_());
    }
}
