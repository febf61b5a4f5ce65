// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, for running the mod without the game.
package net.minecraft.server.level;

public class ServerPlayer {
}
