// Stand-in for Minecraft's GameRules: named rule values of a level, for running the mod without the game.
package net.minecraft.world.level;

public class GameRules {
}
