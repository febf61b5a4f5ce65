// Stand-in for Minecraft's CraftingMenu: a crafting table's menu, with the result (slot 0), the 3x3 grid and the inventory, for running the mod without the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends CraftingGridMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 3, 3, 124, 35, 30, 17);
    }
}
