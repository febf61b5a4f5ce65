// Stand-in for Minecraft's Equipable: an item worn in an equipment slot, put on by using it, for running the mod without the game.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot m_40402_();

    // Swaps the held stack with what the slot holds.
    default InteractionResultHolder<ItemStack> m_269277_(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = m_40402_();
        ItemStack worn = player.m_6844_(slot);
        if (ItemStack.m_150942_(held, worn)) {
            return InteractionResultHolder.m_19100_(held);
        }
        player.m_8061_(slot, held.m_41777_());
        if (!player.m_7500_()) {
            player.m_21008_(hand, worn.m_41619_() ? ItemStack.f_41583_ : worn.m_41777_());
        }
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }
}
