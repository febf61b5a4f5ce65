// Stand-in for Minecraft's Container: numbered item slots, for running the mod without the game.
package net.minecraft.world;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    boolean m_7983_();

    ItemStack m_8020_(int slot);

    ItemStack m_7407_(int slot, int count);

    ItemStack m_8016_(int slot);

    void m_6836_(int slot, ItemStack stack);

    void m_6596_();

    void m_6211_();

    // How many of an item the slots hold together.
    default int m_18947_(Item item) {
        int count = 0;
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_41720_() == item) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
}
