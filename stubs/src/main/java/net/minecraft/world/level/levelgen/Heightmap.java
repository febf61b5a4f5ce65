// Stand-in for Minecraft's Heightmap: top-block heights of a chunk, for running the mod without the game.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
