// Stand-in for Minecraft's AbstractContainerMenu: the slots of an open container screen and the stack on the cursor, for running the mod without the game.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    // Remembers the slots' current contents as the ones last sent.
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        }
    }

    public abstract boolean m_6875_(Player player);

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }
}
