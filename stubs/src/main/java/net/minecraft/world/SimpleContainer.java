// Stand-in for Minecraft's SimpleContainer: a fixed number of item slots held in a list, for running the mod without the game.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        if (slot < 0 || slot >= items.size() || items.get(slot).m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = items.get(slot).m_41620_(count);
        if (items.get(slot).m_41619_()) {
            items.set(slot, ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = items.get(slot);
        items.set(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) {
            // Minecraft cuts an oversized stack to the container's maximum stack size here; this
            // stub never does.
            items.set(slot, stack == null ? ItemStack.f_41583_ : stack);
            m_6596_();
        }
    }

    /**
     * Empty here; Minecraft's setChanged tells the container's listeners of each change.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        Collections.fill(items, ItemStack.f_41583_);
        m_6596_();
    }
}
