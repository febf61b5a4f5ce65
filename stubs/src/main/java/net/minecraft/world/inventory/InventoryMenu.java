// Stand-in for Minecraft's InventoryMenu: the player's own menu, with the craft result (slot 0), the 2x2 grid and the inventory, for running the mod without the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends CraftingGridMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0, inventory, 2, 2, 154, 28, 98, 18);
    }

    public CraftingContainer m_39730_() {
        return craftSlots;
    }
}
