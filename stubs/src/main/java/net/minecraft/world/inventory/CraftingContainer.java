// Stand-in for Minecraft's CraftingContainer: the grid of a crafting menu, for running the mod without the game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
}
