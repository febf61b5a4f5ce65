// Stand-in for Minecraft's ChunkMap: the chunk holders of a server level, for running the mod without the game.
package net.minecraft.server.level;

public class ChunkMap {
}
