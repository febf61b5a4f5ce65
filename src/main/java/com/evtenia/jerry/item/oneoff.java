/*
 * Records in a player's persistent data, inside a PlayerPersisted compound, that they have made
 * the hanging cage kit. The server player tick handler then enforces that flag. made sets the flag
 * and passes the hanging_cage recipe to m_7279_. tick then removes a kit from the crafting result
 * of an open inventory or crafting menu and keeps only the first kit stack in the inventory.
 */
package com.evtenia.jerry.item;

import com.evtenia.jerry.jerry;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class oneoff {
    /**
     * Boolean key written by made and read by madeBefore.
     */
    private static final String MADE = "JerryCageMade";

    private oneoff() {
    }

    private static boolean madeBefore(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(MADE);
    }

    public static void made(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().m_128469_("PlayerPersisted");

        data.m_128379_(MADE, true);
        // The compound is stored back under the same key after the flag is set, so the write holds
        // even if m_128469_ returned a new compound rather than the stored one.
        player.getPersistentData().m_128365_("PlayerPersisted", data);
        player.f_8924_.m_129894_().m_44043_(jerry.id("hanging_cage")).ifPresent(recipe -> player.m_7279_(List.of(recipe)));
    }

    // Once a player has crafted the cage kit, keep them from crafting it again and hold them to a single kit
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, for server players only; players with the f_35937_
        // ability flag are exempt.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!madeBefore(player) || player.m_150110_().f_35937_) return;

        Item kit = jerry.HANGING_CAGE_ITEM.get();
        AbstractContainerMenu menu = player.f_36096_;
        // Slot 0 is the result slot in both menu types; after it is emptied, m_38946_ is called on
        // the menu.
        if ((menu instanceof InventoryMenu || menu instanceof CraftingMenu) && menu.m_38853_(0).m_7993_().m_150930_(kit)) {
            menu.m_38853_(0).m_5852_(ItemStack.f_41583_);
            menu.m_38946_();
        }

        boolean found = false;
        Inventory pack = player.m_150109_();
        // The first kit stack found is kept and every later slot holding a kit is emptied; for
        // example, kits in slots 3 and 7 leave only slot 3. A single stack of several kits is not
        // split.
        for (int slot = 0; slot < pack.m_6643_(); slot++) {
            if (pack.m_8020_(slot).m_150930_(kit)) {
                if (found) {
                    pack.m_6836_(slot, ItemStack.f_41583_);
                }
                found = true;
            }
        }
    }
}
