// Stand-in for Minecraft's WorldBorder: the square limit of a level, for running the mod without the game.
package net.minecraft.world.level.border;

public class WorldBorder {
}
