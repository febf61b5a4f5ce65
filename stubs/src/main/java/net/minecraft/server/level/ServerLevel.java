// Stand-in for Minecraft's ServerLevel: a server side level with entities by UUID, saved data and ticking, for running the mod without the game.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {
}
