// Stand-in for Minecraft's LevelHeightAccessor: the vertical build range of a level, for running the mod without the game.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}
