// Stand-in for Minecraft's Inventory: a player's item slots, for running the mod without the game.
package net.minecraft.world.entity.player;

public class Inventory {
}
