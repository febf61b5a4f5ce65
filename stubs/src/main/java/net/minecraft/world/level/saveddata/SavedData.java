// Stand-in for Minecraft's SavedData: named data saved with a level, for running the mod without the game.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
