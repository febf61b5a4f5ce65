// Stand-in for Minecraft's Level: block states over flat ground, entities, game and day time, for running the mod without the game.
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
}
