// Stand-in for Minecraft's ChunkSource: a level's chunk columns, made on first use, for running the mod without the game.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    // The chunk if it is loaded, else null.
    public LevelChunk m_7131_(int x, int z) { return isLoaded(x, z) ? level.m_6325_(x, z) : null; }

    public boolean isLoaded(int x, int z) { return level.hasChunk(x, z); }
}
