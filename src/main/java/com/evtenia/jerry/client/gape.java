/*
 * Widens the field of view briefly after begin. The start is recorded as level time, and amount
 * turns elapsed ticks into a weight from 0 to 1. The weight rises over RISE ticks, holds for the
 * duration, then falls over FALL ticks. The FOV handler multiplies the configured field of view by
 * up to 1 + WIDEN, capped at 150.
 */
package com.evtenia.jerry.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class gape {
    private static final float WIDEN = 0.32f;
    private static final float RISE = 3f;
    private static final float FALL = 14f;
    private static long start = Long.MIN_VALUE;
    private static int ticks;

    private gape() {
    }

    public static void begin(int duration) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        start = level.m_46467_();
        // Clamped to at least one tick, so a zero or negative duration still gives a short pulse.
        ticks = Math.max(1, duration);
    }

    public static void clear() {
        start = Long.MIN_VALUE;
    }

    static float amount(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Long.MIN_VALUE marks no active pulse; clear restores it.
        if (level == null || start == Long.MIN_VALUE) {
            return 0f;
        }
        float t = level.m_46467_() - start + partial;
        if (t < 0 || t > ticks + FALL) {
            return 0f;
        }
        // Ramp in over RISE ticks, out over FALL ticks, smoothstepped.
        float in = Mth.m_14036_(t / RISE, 0f, 1f);
        float out = Mth.m_14036_((ticks + FALL - t) / FALL, 0f, 1f);
        // With ticks 20 at t = 27, in is 1 and out is (34 − 27) / 14 = 0.5. That gives k = 0.5 and
        // a result of 0.5 × 0.5 × (3 − 1) = 0.5.
        float k = Math.min(in, out);
        return k * k * (3f - 2f * k);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Only a field of view taken from the configured setting is widened; any other value is
        // left as given.
        if (!event.usedConfiguredFov()) {
            return;
        }
        float k = amount((float) event.getPartialTick());
        if (k > 0f) {
            event.setFOV(Math.min(150d, event.getFOV() * (1f + WIDEN * k)));
        }
    }
}
