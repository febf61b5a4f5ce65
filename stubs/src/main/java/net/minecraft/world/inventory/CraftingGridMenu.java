// Stand-in shared by CraftingMenu and InventoryMenu: the craft result (slot 0), a crafting grid, then the inventory; the grid's items go back to the player when the menu closes.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

abstract class CraftingGridMenu extends AbstractContainerMenu {
    protected final CraftingContainer craftSlots;
    private final ResultContainer resultSlots = new ResultContainer();

    // the grid is width x height, its top left slot at (gridX, gridY); slot positions are only kept, nothing draws them
    CraftingGridMenu(int containerId, Inventory inventory, int width, int height, int resultX, int resultY, int gridX, int gridY) {
        super(containerId);
        craftSlots = new TransientCraftingContainer(this, width, height);
        m_38897_(new Slot(resultSlots, 0, resultX, resultY));
        for (int i = 0; i < width * height; i++) {
            m_38897_(new Slot(craftSlots, i, gridX + i % width * 18, gridY + i / width * 18));
        }
        for (int i = 0; i < inventory.m_6643_(); i++) {
            m_38897_(new Slot(inventory, i, 0, 0));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        resultSlots.m_6211_();
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            player.m_150109_().m_150079_(craftSlots.m_8016_(i));
        }
    }
}
