// Stand-in for Minecraft's SavedData: named data kept with a level and written to its data folder when dirty, for running the mod without the game.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    // Writes {data: ...} to the file when dirty, then counts as clean.
    public void save(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            NbtIo.writeCompressed(root, file);
        } catch (IOException error) {
            throw new IllegalStateException("Could not save data " + file, error);
        }
        setDirty(false);
    }
}
