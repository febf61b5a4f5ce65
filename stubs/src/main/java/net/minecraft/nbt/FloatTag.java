// Stand-in for Minecraft's FloatTag: a float NBT value, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public FloatTag(float value) {
        super(value, TAG_FLOAT, "f");
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(m_7057_());
    }
}
