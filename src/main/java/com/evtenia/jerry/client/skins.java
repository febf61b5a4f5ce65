/*
 * Loads the vanilla wolf texture, repaints a copy for each Skin variant and registers it as a
 * dynamic texture. get does this lazily, once per variant, caching the result in LOADED under its
 * lock. If reading fails, it returns the plain wolf texture without caching, so a later call tries
 * again. clear releases every registered texture and empties the cache, so the next get paints
 * afresh.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Paints variants of the wolf texture and registers them as dynamic client textures. */
public final class skins {
    public enum Skin {FACELESS, FACELESS_DARK, FACELESS_BLOODY, DEAD}

    private static final ResourceLocation WOLF =
            new ResourceLocation("minecraft", "textures/entity/wolf/wolf.png");
    private static final Map<Skin, ResourceLocation> LOADED = new EnumMap<>(Skin.class);

    private skins() {}

    public static ResourceLocation get(Skin skin) {
        synchronized (LOADED) {
            ResourceLocation existing = LOADED.get(skin);
            if (existing != null) return existing;
            Minecraft game = Minecraft.m_91087_();
            try (InputStream stream = game.m_91098_().m_215595_(WOLF)) {
                NativeImage image = NativeImage.m_85058_(stream);
                // Painting happens before registration, so the registered texture already holds
                // the finished variant.
                paint(image, skin);
                ResourceLocation texture =
                        game.m_91097_().m_118490_("jerry_wolf_" + skin.name().toLowerCase(Locale.ROOT),
                        new DynamicTexture(image));
                LOADED.put(skin, texture);
                return texture;
            } catch (IOException ignored) {
                return WOLF;
            }
        }
    }

    /** Releases all registered skin textures. */
    public static void clear() {
        synchronized (LOADED) {
            Minecraft game = Minecraft.m_91087_();
            for (ResourceLocation texture : LOADED.values()) {
                if (game != null) game.m_91097_().m_118513_(texture);
            }
            LOADED.clear();
        }
    }

    private static void paint(NativeImage image, Skin skin) {
        // Work is done in 64-wide texture units, so a 128-pixel-wide image gives scale 2 and each
        // unit covers 2 by 2 pixels.
        int scale = Math.max(1, image.m_84982_() / 64);
        if (skin != Skin.DEAD) {
            // Paints over the face with fur sampled from elsewhere on the texture.
            for (int v = 4; v < 10; v++) for (int u = 4; u < 10; u++) {
                // Takes fur from the upper rows; for u 4 and v 4 it samples unit (5, 0), since (12
                // + 4) % 5 is 1 and 8 % 4 is 0.
                int sample = image.m_84985_((u + (v * 3 + u) % 5) * scale,
                        (v + u) % 4 * scale);
                fill(image, u, v, scale, opaque(sample));
            }
        } else {
            // Dark hollow eyes.
            for (int u : new int[]{4, 5, 8, 9}) fill(image, u, 6, scale, abgr(40, 34, 34));
        }
        // Shading runs after the face is painted, so the painted face darkens too.
        if (skin == Skin.FACELESS_DARK) shade(image, .52f);
        if (skin == Skin.FACELESS_BLOODY || skin == Skin.DEAD) {
            // DEAD gets 46 stains and FACELESS_BLOODY gets 30.
            blood(image, scale, skin == Skin.DEAD ? 46 : 30);
        }
    }

    private static void fill(NativeImage image, int u, int v, int scale, int color) {
        for (int y = 0; y < scale; y++) for (int x = 0; x < scale; x++) {
            int px = u * scale + x;
            int py = v * scale + y;
            // Pixels beyond the image edge are skipped, so a unit at the border may be partly
            // filled.
            if (px < image.m_84982_() && py < image.m_85084_()) image.m_84988_(px, py, color);
        }
    }

    private static void shade(NativeImage image, float amount) {
        for (int y = 0; y < image.m_85084_(); y++) for (int x = 0; x < image.m_84982_(); x++) {
            int c = image.m_84985_(x, y);
            // Fully transparent pixels keep their value; otherwise red, green and blue are scaled
            // by amount and alpha is kept, with red in the lowest byte.
            int a = c >>> 24;
            if (a == 0) continue;
            int r = (int) ((c & 255) * amount);
            int g = (int) ((c >> 8 & 255) * amount);
            int b = (int) ((c >> 16 & 255) * amount);
            image.m_84988_(x, y, a << 24 | b << 16 | g << 8 | r);
        }
    }

    private static void blood(NativeImage image, int scale, int stains) {
        // A 48-bit linear congruential step with the same multiplier and increment as
        // java.util.Random, started from a fixed seed, so stains land in the same places on every
        // load.
        long seed = 0x5DEECE66DL;
        int width = image.m_84982_() / scale;
        int height = image.m_85084_() / scale;
        for (int i = 0; i < stains; i++) {
            seed = seed * 0x5DEECE66DL + 11 & ((1L << 48) - 1);
            int u = (int) (seed >>> 17) % width;
            seed = seed * 0x5DEECE66DL + 11 & ((1L << 48) - 1);
            int v = (int) (seed >>> 17) % height;
            // Each stain is 1 to 3 rows tall and one column wider than it is tall.
            int size = 1 + (int) (seed >>> 40) % 3;
            for (int dv = 0; dv < size; dv++) for (int du = 0; du < size + 1; du++) {
                int pu = u + du, pv = v + dv;
                if (pu >= width || pv >= height) continue;
                int existing = image.m_84985_(pu * scale, pv * scale);
                // Stains only cover units whose top-left pixel is not transparent.
                if (existing >>> 24 == 0) continue;
                // About one unit in three gets the brighter colour, based on its position and the
                // stain index.
                boolean fresh = (du + dv + i) % 3 == 0;
                fill(image, pu, pv, scale, fresh ? abgr(150, 12, 14) : abgr(96, 18, 16));
            }
        }
    }

    private static int opaque(int color) { return color | 0xff000000; }
    private static int abgr(int r, int g, int b) { return 0xff000000 | b << 16 | g << 8 | r; }
}
