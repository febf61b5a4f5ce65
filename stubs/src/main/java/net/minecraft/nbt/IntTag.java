// Stand-in for Minecraft's IntTag: a int NBT value, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    public IntTag(int value) {
        super(value, TAG_INT, "");
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(m_7047_());
    }
}
