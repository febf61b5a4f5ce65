// Stand-in for Minecraft's ShortTag: a short NBT value, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    public ShortTag(short value) {
        super(value, TAG_SHORT, "s");
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(m_7047_());
    }
}
