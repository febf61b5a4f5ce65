// Stand-in for Minecraft's CraftingMenu: a crafting table's menu, with the result (slot 0), the 3x3 grid and the inventory, for running the mod without the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();

    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId);
        m_38897_(new Slot(resultSlots, 0, 124, 35));
        for (int i = 0; i < 9; i++) {
            m_38897_(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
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
