// Stand-in for Minecraft's ChunkSource: a level's loaded chunks, for running the mod without the game.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
}
