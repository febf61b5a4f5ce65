// Stand-in for Minecraft's EndTag: the NBT end marker, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_END;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
