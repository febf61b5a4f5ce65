/*
 * A head-slot wearable gated by wardrobe.allowed. canEquip and the use action let only permitted
 * players put it on. m_6883_, called with the entity that holds the stack, takes the hat off the
 * head of a player who is not allowed and returns it to their inventory. The client draws the item
 * with a lazily built millinery renderer.
 */
package com.evtenia.jerry.item;

import com.evtenia.jerry.ai.wardrobe;
import com.evtenia.jerry.client.millinery;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class hat extends Item implements Equipable {
    public hat(Item.Properties properties) { super(properties); }

    public EquipmentSlot m_40402_() { return EquipmentSlot.HEAD; }
    public EquipmentSlot getEquipmentSlot(ItemStack stack) { return EquipmentSlot.HEAD; }

    public boolean canEquip(ItemStack stack, EquipmentSlot slot, Entity entity) {
        // The slot and the wardrobe check must both pass, and an entity that is not a player can
        // never equip it.
        return slot == EquipmentSlot.HEAD && entity instanceof Player player && wardrobe.allowed(player);
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // A refused use hands back the held stack through m_19100_ instead of equipping it.
        return wardrobe.allowed(player)
                ? m_269277_(this, level, player, hand)
                : InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Acts only when f_46443_ is false, the player is not allowed, and the head slot holds
        // this exact stack instance, compared by reference, so other stacks are left to their own
        // calls.
        if (level.f_46443_ || !(entity instanceof Player player) || wardrobe.allowed(player) || player.m_6844_(EquipmentSlot.HEAD) != stack) {
            return;
        }
        // The head slot is cleared before the stack is moved, so the same stack is never in two
        // places; if m_36054_ reports it could not add the stack, the stack goes to m_36176_
        // instead.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private millinery renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused for every later call.
                if (renderer == null) {
                    renderer = new millinery();
                }
                return renderer;
            }
        });
    }
}
