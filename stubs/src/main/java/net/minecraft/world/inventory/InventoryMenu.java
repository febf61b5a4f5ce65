// Stand-in for Minecraft's InventoryMenu: the player's own menu, with the craft result (slot 0), the 2x2 grid and the inventory, for running the mod without the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        m_38897_(new Slot(resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            m_38897_(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        for (int i = 0; i < inventory.m_6643_(); i++) {
            m_38897_(new Slot(inventory, i, 0, 0));
        }
    }

    public CraftingContainer m_39730_() {
        return craftSlots;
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
