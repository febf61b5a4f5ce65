package com.evtenia.jerry.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.evtenia.jerry.game;
import com.evtenia.jerry.jerry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

// One cage kit per player: once a kit is crafted, later crafts and extra kit stacks are taken away each tick.
class oneoffTest {
    @Test
    void afterTheFirstCraftOnlyOneKitStackStays() throws Throwable {
        game.play(".quit");
        game.inGame(inGame.class, "kits");
    }

    // Runs inside the game's class loader, where the loaded mod's items and handlers live.
    public static final class inGame {
        public static void kits() throws Exception {
            ServerPlayer player = game.player();
            ServerLevel level = player.m_284548_();
            Item kit = jerry.HANGING_CAGE_ITEM.get();
            player.m_150109_().m_6836_(3, new ItemStack(kit));
            player.m_150109_().m_6836_(7, new ItemStack(kit));

            // Before any craft both stacks stay.
            tick(player);
            assertEquals(2, kits(player, kit));

            // Taking a crafted kit marks the player; then a second stack and a new craft result are taken away.
            kit.m_7836_(new ItemStack(kit), level, player);
            player.f_36096_.m_38853_(0).m_5852_(new ItemStack(kit));
            tick(player);
            assertEquals(1, kits(player, kit));
            assertTrue(player.m_150109_().m_8020_(3).m_150930_(kit));
            assertTrue(player.f_36096_.m_38853_(0).m_7993_().m_41619_());

            // A player who builds instantly (creative) is exempt.
            player.m_150109_().m_6836_(8, new ItemStack(kit));
            player.m_150110_().f_35937_ = true;
            tick(player);
            assertEquals(2, kits(player, kit));
        }

        private static void tick(ServerPlayer player) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }

        private static int kits(ServerPlayer player, Item kit) {
            int count = 0;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) if (player.m_150109_().m_8020_(slot).m_150930_(kit)) count++;
            return count;
        }
    }
}
