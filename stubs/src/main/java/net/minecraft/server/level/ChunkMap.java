// Stand-in for Minecraft's ChunkMap: a server level's chunk storage, including bringing old saved chunk tags up to date, for running the mod without the game.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ChunkMap {
    private final ServerLevel level;
    public ChunkMap(ServerLevel level) { this.level = level; }

    // Saved chunk tags are read in the current format only, so upgrading hands back a copy as it is.
    public CompoundTag m_188288_(ResourceKey<Level> dimension, Supplier<DimensionDataStorage> storage, CompoundTag tag,
                                 Optional<?> generator) {
        return tag.m_6426_();
    }
}
