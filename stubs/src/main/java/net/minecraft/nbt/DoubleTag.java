// Stand-in for Minecraft's DoubleTag: a double NBT value, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    public DoubleTag(double value) {
        super(value, TAG_DOUBLE, "d");
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(m_7061_());
    }
}
