// Stand-in for Minecraft's CraftingMenu, for running the mod without the game.
package net.minecraft.world.inventory;

public class CraftingMenu {
}
