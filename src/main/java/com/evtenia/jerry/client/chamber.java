/*
 * Fades a black full-screen overlay while the client is in domain.DIMENSION. accept stores the
 * level, token, clamped clock and red flag from a packet and resets the silence counter. The
 * client tick handler advances the clock and the silence count, and clears all state when the
 * level changes, when there is no player, or after 40 silent ticks. The render handler turns the
 * clock into opacity and draws above the GUI, while redness exposes the red flag under the same
 * level and freshness checks.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.ai.domain;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class chamber {
    private static ClientLevel level;
    private static UUID visit;
    private static int clock = -1;
    private static int silent;
    private static boolean red;

    public static void accept(UUID token, int tick, boolean crimson) {
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null || !game.f_91073_.m_46472_().equals(domain.DIMENSION)) return;
        // Clamping to [-1, 80] means −1 shows nothing and 80 is already fully faded.
        level = game.f_91073_; visit = token; clock = Mth.m_14045_(tick, -1, 80); red = crimson;
        silent = 0;
    }

    public static float redness() {
        // Returns 1 only for the stored level and only before the 40-tick silence limit; otherwise
        // it returns 0.
        return level == Minecraft.m_91087_().f_91073_ && red && silent < 40 ? 1.0F : 0.0F;
    }

    // State expires after 40 unpaused client ticks without a new packet, or when the level changes.
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (level != game.f_91073_ || game.f_91074_ == null || silent >= 40) { clock = -1; red = false; level = null; visit = null; return; }
        // Paused ticks return before counting, so neither the silence count nor the clock advances
        // while paused.
        if (game.m_91104_()) return;
        silent++;
        // The clock stops at 80, where opacity is zero.
        if (clock >= 0) clock = Math.min(80, clock + 1);
    }

    public static float opacity(float tick) {
        if (tick < 0.0F || tick >= 80.0F) return 0.0F;
        // Fades in over ticks 0–20, holds from 20 to 36, then fades out over 44 ticks; smoothstep
        // eases the result, so tick 5 gives 0.25 and then 0.25²·2.5 = 0.156.
        float amount = tick < 20.0F ? tick / 20.0F : tick < 36.0F ? 1.0F : (80.0F - tick) / 44.0F;
        amount = Mth.m_14036_(amount, 0.0F, 1.0F);
        return amount * amount * (3.0F - 2.0F * amount);
    }

    @SubscribeEvent public static void render(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (level != game.f_91073_ || visit == null || clock < 0) return;
        // Partial tick time is added so the fade moves smoothly between client ticks.
        int alpha = (int) (255.0F * opacity(clock + event.renderTickTime));
        if (alpha == 0) return;
        GuiGraphics graphics = new GuiGraphics(game, game.m_91269_().m_110104_());
        PoseStack matrix = RenderSystem.getModelViewStack();
        matrix.m_85836_();
        matrix.m_166856_();
        // Move the overlay forward so it draws over the GUI.
        matrix.m_252880_(0.0F, 0.0F, 1000.0F - ForgeHooksClient.getGuiFarPlane());
        RenderSystem.applyModelViewMatrix();
        // Only the alpha byte is set, so the fill is black at the computed opacity.
        graphics.m_280509_(0, 0, game.m_91268_().m_85445_(), game.m_91268_().m_85446_(), alpha << 24);
        graphics.m_280262_();
        // The pop is followed by a second apply so later rendering uses the restored matrix.
        matrix.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }
}
