// Stand-in for Minecraft's LongTag: a long NBT value, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    public LongTag(long value) {
        super(value, TAG_LONG, "L");
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(m_7046_());
    }
}
