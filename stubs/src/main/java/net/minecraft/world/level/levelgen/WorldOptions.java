// Stand-in for Minecraft's WorldOptions: the world seed and generation options, for running the mod without the game.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
}
