// Stand-in for Minecraft's LevelReader: read access to a level's blocks, heights and chunks, for running the mod without the game.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
