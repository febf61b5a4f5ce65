// Stand-in for Minecraft's GameType: the game modes, for running the mod without the game.
package net.minecraft.world.level;

public enum GameType {
}
