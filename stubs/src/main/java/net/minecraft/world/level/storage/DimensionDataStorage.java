// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, loaded from and saved to its data folder, for running the mod without the game.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    // A null folder keeps the data in memory only.
    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    // The data under a name: loaded before, read from its file, or newly made.
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T found = get(load, name);
        if (found != null) return found;
        T made = create.get();
        set(name, made);
        return made;
    }

    // The data under a name if it is loaded or saved, else null.
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData found = cache.get(name);
        if (found == null && !cache.containsKey(name)) {
            CompoundTag tag = read(name);
            if (tag != null) found = load.apply(tag.m_128469_("data"));
            cache.put(name, found);
        }
        return (T) found;
    }

    private CompoundTag read(String name) {
        if (dataFolder == null) return null;
        File file = file(name);
        if (!file.isFile()) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException error) {
            throw new IllegalStateException("Could not read data " + file, error);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    // Writes every dirty entry to its file.
    public void m_78151_() {
        if (dataFolder == null) {
            cache.values().forEach(data -> { if (data != null) data.setDirty(false); });
            return;
        }
        cache.forEach((name, data) -> { if (data != null) data.save(file(name)); });
    }
}
