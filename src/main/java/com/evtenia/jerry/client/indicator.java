/*
 * Draws a small top-left HUD panel while the microphone is active or stopped on an error. Each
 * call advances a decaying peak level held in the static display, picks accent, title and hint
 * from the microphone state, then paints a rounded box, a blinking icon, trimmed text and, if
 * enabled, a segmented meter with a threshold mark. display and previous carry over between calls
 * and reset when the panel hides.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.loudness;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class indicator {
    private static float display;
    private static long previous;

    private indicator() {
    }

    public static void render(GuiGraphics graphics, int width, int height) {
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91074_ == null || game.f_91066_.f_92062_) return;
        var state = microphone.state();
        boolean active = microphone.active();
        // Resetting makes the next appearance start from an empty meter with a first step of 0.05
        // seconds.
        if (!active && state != microphone.State.ERROR) {
            display = 0.0F;
            previous = 0L;
            return;
        }
        long now = System.nanoTime();
        // Peak hold: the level falls 0.75 per second, with steps capped at 0.25 seconds; display
        // 0.6, 0.1 seconds later, reading 0.2 gives max(0.2, 0.525) = 0.525.
        float elapsed = previous == 0L ? 0.05F : Math.min(0.25F, (now - previous) / 1_000_000_000F);
        previous = now;
        display = Math.max(loudness.meter(microphone.level()), display - elapsed * 0.75F);

        boolean meter = advisor.settings().microphoneMeter;
        boolean trouble = !microphone.error().isBlank();
        int accent = switch (state) {
            case LISTENING -> 0xFF5EE0A0;
            case LOADING -> 0xFFFFC857;
            case ERROR -> 0xFFFF6B6B;
            default -> trouble ? 0xFFFFC857 : 0xFF7FB8C8;
        };
        String title = switch (state) {
            case LISTENING -> "Jerry hears you";
            case LOADING -> "Starting microphone";
            case ERROR -> "Microphone stopped";
            default -> trouble ? "Check your microphone" : "Listening";
        };
        String hint = active ? "[" + frontend.microphoneKeyName() + "] to stop" : "Open /jerry to fix it";

        int x = 8;
        int y = 8;
        int contentWidth = Math.max(game.f_91062_.m_92895_(title), game.f_91062_.m_92895_(hint));
        // Text width plus 32, at least 124, capped at the screen width less 16 but never below 60:
        // 100-pixel text gives 132, cut to 84 on a 100-pixel screen.
        int w = Math.min(Math.max(124, contentWidth + 32), Math.max(60, width - 16));
        int h = meter ? 38 : 29;

        // Two fills offset by one pixel leave the corner pixels empty, rounding the box.
        graphics.m_280509_(x + 1, y, x + w - 1, y + h, 0xDC0E1215);
        graphics.m_280509_(x, y + 1, x + w, y + h - 1, 0xDC0E1215);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x24FFFFFF);
        graphics.m_280509_(x, y + 2, x + 2, y + h - 2, accent);

        // Outside LISTENING the icon switches between accent and dimmed form every 400
        // milliseconds.
        int color = state == microphone.State.LISTENING || now / 400_000_000L % 2L == 0L ? accent : dim(accent);
        glyph(graphics, x + 8, y + 7, color);
        int text = x + 25;
        int room = w - 31;
        graphics.m_280056_(game.f_91062_, game.f_91062_.m_92834_(title, room), text, y + 5, 0xFFF2EEE8, false);
        graphics.m_280056_(game.f_91062_, game.f_91062_.m_92834_(hint, room), text, y + 16, 0xFF93A1A8, false);
        if (meter) bars(graphics, text, y + 29, room, 4, accent);
    }

    private static int dim(int color) {
        // Keeps the RGB bits and replaces alpha with 0x70.
        return color & 0x00FFFFFF | 0x70000000;
    }

    private static void glyph(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x + 3, y, x + 7, y + 1, c);
        g.m_280509_(x + 2, y + 1, x + 8, y + 8, c);
        g.m_280509_(x + 3, y + 8, x + 7, y + 9, c);
        g.m_280509_(x, y + 5, x + 1, y + 9, c);
        g.m_280509_(x + 9, y + 5, x + 10, y + 9, c);
        g.m_280509_(x + 1, y + 9, x + 2, y + 10, c);
        g.m_280509_(x + 8, y + 9, x + 9, y + 10, c);
        g.m_280509_(x + 2, y + 10, x + 8, y + 11, c);
        g.m_280509_(x + 4, y + 11, x + 6, y + 13, c);
        g.m_280509_(x + 2, y + 13, x + 8, y + 14, c);
    }

    private static void bars(GuiGraphics g, int x, int y, int w, int h, int accent) {
        // At least eight segments, one per 4 pixels: w 101 gives 25 segments 4.04 apart, each a
        // pixel short for a gap but at least one pixel wide.
        int segments = Math.max(8, w / 4);
        float step = (float) w / segments;
        int lit = Math.round(display * segments);
        int threshold = Math.round(loudness.meter(microphone.threshold()) * segments);
        // A peak of 0.98 or more turns lit segments among the last three red.
        boolean clipping = microphone.peak() >= 0.98F;
        for (int i = 0; i < segments; i++) {
            int left = x + Math.round(i * step);
            int right = x + Math.round((i + 1) * step) - 1;
            int color = i < lit ? clipping && i >= segments - 3 ? 0xFFFF6B6B : accent : 0xFF263036;
            g.m_280509_(left, y, Math.max(left + 1, right), y + h, color);
        }
        int mark = x + Math.round(threshold * step);
        g.m_280509_(mark, y - 1, mark + 1, y + h + 1, 0xFFFFE7A6);
    }
}
