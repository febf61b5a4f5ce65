// Stand-in for Minecraft's InventoryMenu: the player's own inventory menu, for running the mod without the game.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
