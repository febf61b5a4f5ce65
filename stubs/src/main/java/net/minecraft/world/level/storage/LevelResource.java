// Stand-in for Minecraft's LevelResource: a named folder of a world save, for running the mod without the game.
package net.minecraft.world.level.storage;

public class LevelResource {
}
