/*
 * Keeps two full-screen color curtains whose opacity depends only on the time since their last
 * show call, so nothing advances per tick and render can run at any frame rate. A show call turns
 * tick counts into milliseconds at 50 per tick and stamps the start time. After that, alpha,
 * closing and rgb read the elapsed time to place the curtain in its fade-in, hold or fade-out
 * phase. Render draws either one flat rectangle or, for the shatter style during fade-out, a grid
 * of shrinking tiles. It marks the layer hidden once a timed fade has fully ended. A negative hold
 * keeps the curtain up until clear or the next show.
 */
package com.evtenia.jerry.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A full-screen fade overlay: it fades in to its color, holds, then clears, either as a
 * plain fade or by shattering into falling tiles.
 */
public final class veil {
    /**
     * Two independent curtains: OVER is drawn over the screen, WORLD over the world view.
     */
    private static final class Layer {
        /**
         * Full ARGB target; its top byte is the peak opacity that the fade-in climbs to.
         */
        int color;
        int fromColor;
        /**
         * Clock reading at the last show. All phase math measures from here, and it also seeds the
         * shatter pattern.
         */
        long start;
        int fadeIn;
        /**
         * Milliseconds. A value of -1 means hold forever, so alpha stays at peak and render never
         * hides the layer by itself.
         */
        int hold;
        int fadeOut;
        int style; // 0 fade, 1 shatter
        boolean shown;
        /**
         * Opacity at the moment of the show call, which is where the fade-in starts.
         */
        float from;

        void show(int argb, int inTicks, int holdTicks, int outTicks, int shape) {
            long now = Util.m_137550_();
            from = shown ? alpha(now) : 0f;
            // Restarting while already shown crossfades from the current color and level
            // instead of starting over from nothing.
            fromColor = shown ? color : argb;
            color = argb;
            fadeIn = Math.max(0, inTicks) * 50;
            hold = holdTicks < 0 ? -1 : holdTicks * 50;
            fadeOut = Math.max(0, outTicks) * 50;
            style = shape;
            start = now;
            shown = true;
        }

        /**
         * Example: an opaque color shown with 10, 20 and 10 ticks gives 500, 1000 and 500 ms. At
         * 250 ms alpha is 0.5 and rising, at 1750 ms it is 0.5 and falling, and past 2000 ms it is
         * 0.
         */
        float alpha(long now) {
            long t = now - start;
            float peak = (color >>> 24) / 255f;
            if (t < fadeIn) {
                return from + (peak - from) * t / (float) fadeIn;
            }
            t -= fadeIn;
            if (hold >= 0 && t >= hold) {
                t -= hold;
                return t < fadeOut ? peak * (1f - t / (float) fadeOut) : 0f;
            }
            return peak;
        }

        /** Shatter progress across the fade-out: zero while the hold lasts, one when fully split. */
        float closing(long now) {
            // In the example above, at 1750 ms t is 1250, so progress is (1250 - 1000) / 500 =
            // 0.5; a zero fade-out jumps straight to fully split.
            long t = now - start - fadeIn;
            if (hold < 0 || t < hold) return 0f;
            return fadeOut <= 0 ? 1f : Math.min(1f, (t - hold) / (float) fadeOut);
        }

        /** The current color, crossfaded from the previous one during the fade-in. */
        int rgb(long now) {
            long t = now - start;
            if (t < fadeIn && fadeIn > 0) {
                // Example: red 0xFF0000 to blue 0x0000FF at k = 0.5 gives 0x800080, since mix
                // rounds 127.5 up to 128.
                float k = t / (float) fadeIn;
                int r = mix(fromColor >> 16 & 0xFF, color >> 16 & 0xFF, k);
                int g = mix(fromColor >> 8 & 0xFF, color >> 8 & 0xFF, k);
                int b = mix(fromColor & 0xFF, color & 0xFF, k);
                return r << 16 | g << 8 | b;
            }
            // Alpha is dropped here; each caller adds its own.
            return color & 0xFFFFFF;
        }

        void render(GuiGraphics graphics, int width, int height) {
            if (!shown) return;
            long now = Util.m_137550_();
            float a = alpha(now);
            // Hiding needs both zero alpha and the whole timeline to have passed, so a curtain
            // with an endless hold (hold < 0) is never hidden here.
            if (a <= 0f && hold >= 0 && now - start > fadeIn + hold + fadeOut) {
                shown = false;
                return;
            }
            int rgb = rgb(now);
            // While shattering, tiles are drawn at peak opacity and vanish one by one instead of
            // all dimming together.
            if (style == 1 && closing(now) > 0f) {
                shatter(graphics, width, height, rgb, (color >>> 24) / 255f, closing(now));
                return;
            }
            int alpha = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
            if (alpha <= 0) return;
            graphics.m_280509_(0, 0, width, height, alpha << 24 | rgb);
        }

        /**
         * The curtain splits into deterministic tiles that shrink and fall away as the
         * fade-out runs.
         */
        private void shatter(GuiGraphics graphics, int width, int height, int rgb, float peak,
                             float progress) {
            // Example: a 480 by 270 view gives 30 px cells. The floor of 8 stops tiny views from
            // producing a huge number of tiles.
            int cell = Math.max(8, Math.min(width, height) / 9);
            int alpha = Math.round(Math.max(0f, Math.min(1f, peak)) * 255f) << 24;
            long seed = start;
            for (int y = 0; y < height; y += cell) {
                for (int x = 0; x < width; x += cell) {
                    // Hashes the cell coordinates with the start time, so the pattern stays fixed
                    // through one fade-out and changes with each show.
                    long h = (x * 73856093L) ^ (y * 19349663L) ^ seed;
                    h ^= h >>> 13;
                    h *= 25214903917L;
                    h ^= h >>> 17;
                    float gone = (h & 1023) / 1023f; // this tile's moment to fall
                    if (gone < progress) continue; // already broken away
                    // shards shrink and drop as the cracks spread
                    int size = Math.round(cell * Math.min(1f, 0.35f + (gone - progress) * 3f));
                    // Tiles shrink as their moment nears. At progress 0.5, a tile with gone 0.6 is
                    // 0.65 of a 30 px cell, about 20 px; tiles with gone 0.72 or more stay full
                    // size. The offset keeps each tile centered in its cell.
                    int ox = x + (cell - size) / 2;
                    // Later tiles drop further: the same tile sits 0.5 * 30 * 1.5 * 0.6 = 13.5 px
                    // below its cell, rounded to 14.
                    int oy = y + (cell - size) / 2 + Math.round(progress * cell * 1.5f * gone);
                    graphics.m_280509_(ox, oy, ox + size, oy + size, alpha | rgb);
                }
            }
        }
    }

    /**
     * Only OVER is checked by covering; WORLD is drawn only through renderWorld.
     */
    private static final Layer OVER = new Layer();
    private static final Layer WORLD = new Layer();

    private veil() {
    }

    /** hush: stop the music along with the fade. */
    public static void show(int argb, int inTicks, int holdTicks, int outTicks, boolean hush) {
        show(argb, inTicks, holdTicks, outTicks, hush, 0, 0);
    }

    /**
     * Any layer value other than 1 picks OVER.
     */
    public static void show(int argb, int inTicks, int holdTicks, int outTicks, boolean hush,
                            int layer, int style) {
        (layer == 1 ? WORLD : OVER).show(argb, inTicks, holdTicks, outTicks, style);
        if (hush) Minecraft.m_91087_().m_91106_().m_120405_();
    }

    /** Fully opaque right now: whatever is beneath is hidden. */
    public static boolean covering() {
        // An opaque color held forever keeps this true, but a color whose alpha byte is below the
        // 0.99 threshold never reaches it.
        return OVER.shown && OVER.alpha(Util.m_137550_()) >= 0.99f;
    }

    public static void render(GuiGraphics graphics, int width, int height) {
        OVER.render(graphics, width, height);
    }

    /** Draws the world-layer curtain. */
    public static void renderWorld(GuiGraphics graphics, int width, int height) {
        WORLD.render(graphics, width, height);
    }

    public static void clear() {
        OVER.shown = false;
        WORLD.shown = false;
    }

    /**
     * Linear blend of two channel values, with k clamped to 0..1 and the result rounded to the
     * nearest integer.
     */
    private static int mix(int a, int b, float k) {
        return Math.round(a + (b - a) * Math.max(0f, Math.min(1f, k)));
    }
}
