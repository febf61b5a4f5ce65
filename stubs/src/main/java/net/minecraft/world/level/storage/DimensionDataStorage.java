// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, for running the mod without the game.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
