// Stand-in for Minecraft's ServerLevelAccessor: a level accessor on the server, which can name its server level, for running the mod without the game.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}

