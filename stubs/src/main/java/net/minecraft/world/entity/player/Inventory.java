// Stand-in for Minecraft's Inventory: a player's 36 main slots (hotbar first), 4 armor slots and the offhand, for running the mod without the game.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Slot numbers follow the game's container numbering: 0 to 35 main, 36 to 39 armor, 40 offhand.
 */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    public int m_36050_(ItemStack stack) {
        if (canStack(m_36056_(), stack)) {
            return f_35977_;
        }
        if (canStack(f_35976_.get(0), stack)) {
            return 40;
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (canStack(f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean canStack(ItemStack held, ItemStack stack) {
        return !held.m_41619_() && ItemStack.m_150942_(held, stack) && held.m_41753_() && held.m_41613_() < held.m_41741_();
    }

    // Adds the whole stack if it fits, moving its items off the given stack; false when some is left.
    public boolean m_36054_(ItemStack stack) {
        return m_36040_(-1, stack);
    }

    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (slot == -1 && !stack.m_41753_() || slot >= 0 && f_35974_.get(slot).m_41619_()) {
            int free = slot >= 0 ? slot : m_36062_();
            if (free < 0) {
                return false;
            }
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        int before;
        do {
            before = stack.m_41613_();
            int target = m_36050_(stack);
            if (target == -1) {
                target = m_36062_();
                if (target == -1) {
                    break;
                }
                f_35974_.set(target, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
            } else {
                ItemStack held = m_8020_(target);
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                stack.m_41774_(moved);
            }
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        // Leftover items stay on the stack even for a player who can build instantly, unlike the
        // game, which clears them and returns true.
        return stack.m_41619_();
    }

    // Puts a stack back, dropping what does not fit.
    public void m_150079_(ItemStack stack) {
        if (!stack.m_41619_() && !m_36054_(stack) && !stack.m_41619_()) {
            f_35978_.m_36176_(stack, false);
        }
    }

    // One tick of the carried items: each filled slot's item gets its inventory tick (the selected hotbar slot says so).
    public void tick() {
        for (List<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                ItemStack stack = compartment.get(i);
                if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i,
                        compartment == f_35974_ && i == f_35977_);
            }
        }
    }

    // ---- Container ----

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::m_41619_));
    }

    private List<ItemStack> listFor(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private int indexFor(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < m_6643_() ? listFor(slot).get(indexFor(slot)) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack held = m_8020_(slot);
        if (held.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = held.m_41620_(count);
        if (held.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack held = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return held;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) {
            listFor(slot).set(indexFor(slot), stack == null ? ItemStack.f_41583_ : stack);
        }
    }

    /**
     * Empty here, unlike the game, which counts each change.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> list : compartments) {
            Collections.fill(list, ItemStack.f_41583_);
        }
    }

    // Saved as a compound of slot number to stack.
    public CompoundTag m_36026_(CompoundTag tag) {
        // The game instead writes a list whose entries carry a Slot byte, with armor from 100 and
        // the offhand at 150, so the two formats differ.
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (!stack.m_41619_()) {
                tag.m_128365_(String.valueOf(slot), stack.m_41739_(new CompoundTag()));
            }
        }
        return tag;
    }

    public void m_36035_(CompoundTag tag) {
        m_6211_();
        for (String key : tag.m_128431_()) {
            m_6836_(Integer.parseInt(key), ItemStack.m_41712_(tag.m_128469_(key)));
        }
    }
}
