/*
 * Draws a bar, centred horizontally, that counts down a remaining time given to set. Client ticks
 * decrement the count while the game is not paused. A silence counter hides the bar if set is not
 * called again within STALE ticks. render subtracts the partial tick so the bar shrinks smoothly
 * between ticks.
 */
package com.evtenia.jerry.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class fuse {
    private static final int WIDTH = 182;
    private static final int HEIGHT = 3;
    private static final int STALE = 70;
    private static int left;
    private static int total;
    private static int silence;

    private fuse() {
    }

    public static void set(int remaining, int span) {
        left = Math.max(0, remaining);
        total = Math.max(1, span);
        silence = 0;
    }

    public static void clear() {
        // Only left is reset; a zero left is enough to stop both ticking and rendering.
        left = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || left <= 0
                || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        left--;
        if (++silence > STALE) {
            // No update arrived for too long: hide the bar.
            left = 0;
        }
    }

    public static void render(GuiGraphics graphics, int width, int height, float partial) {
        if (left <= 0 || Minecraft.m_91087_().f_91066_.f_92062_) {
            return;
        }
        // share is the remaining fraction clamped to 0..1. With left 35, total 70 and partial 0 it
        // is 0.5, so half = round(182 × 0.5 / 2) = 46 and the bar spans 92 pixels across the
        // centre.
        float share = Mth.m_14036_(((float) left - partial) / total, 0f, 1f);
        int half = Math.round(WIDTH * share / 2f);
        if (half <= 0) {
            return;
        }
        int middle = width / 2;
        int top = height - 69;
        graphics.m_280509_(middle - half, top, middle + half, top + HEIGHT, -1);
    }
}
