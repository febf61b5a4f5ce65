// Stand-in for Minecraft's LevelAccessor: read and write access to a level, for running the mod without the game.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
