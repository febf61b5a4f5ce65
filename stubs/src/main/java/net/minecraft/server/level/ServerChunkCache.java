// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks and tickets, for running the mod without the game.
package net.minecraft.server.level;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
}
