// Stand-in for Minecraft's Player: inventory, abilities and food, for running the mod without the game.
package net.minecraft.world.entity.player;

public abstract class Player {
}
