/*
 * Loads the mod's geometry and animations during a resource reload, publishes them into the
 * GeckoLibCache maps, and hands out textures decoded from the reloaded resources. The reload
 * listener parses everything in its prepare step. Its apply step then bumps generation, drops
 * cached textures and other per-reload data, stores the resource manager and the prepared bundle,
 * and registers the models. The public accessors register again before returning an id, so cache
 * entries replaced elsewhere are put back.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.evtenia.jerry.internal.animation.cache.GeckoLibCache;
import com.evtenia.jerry.internal.animation.cache.object.BakedGeoModel;
import com.evtenia.jerry.internal.animation.loading.json.raw.Model;
import com.evtenia.jerry.internal.animation.loading.object.BakedAnimations;
import com.evtenia.jerry.internal.animation.loading.object.BakedModelFactory;
import com.evtenia.jerry.internal.animation.loading.object.GeometryTree;
import com.evtenia.jerry.internal.animation.util.JsonUtil;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

@SuppressWarnings("null")
public final class assets {
    /**
     * Counts completed reloads; callers can compare a saved value with generation() to tell that
     * their data predates the latest reload.
     */
    private static int generation;

    public static int generation() {
        return generation;
    }

    public static final ResourceLocation MODEL =
            jerry.id("geo/jerry.geo.json");
    public static final ResourceLocation PASSAGE_MODEL =
            jerry.id("geo/passage_wolf.geo.json");
    public static final ResourceLocation TOM_MODEL =
            jerry.id("geo/tom.geo.json");
    public static final ResourceLocation ANIMATIONS =
            jerry.id("animations/jerry.animation.json");
    /**
     * Maps texture names to registered dynamic-texture ids; all access is synchronized on the map
     * itself.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new LinkedHashMap<>();
    /**
     * Written when a reload is applied and read by image(); volatile so other threads see the
     * latest manager or null.
     */
    private static volatile ResourceManager resources;
    private static volatile Prepared prepared;

    private assets() {}

    public static SimplePreparableReloadListener<Prepared> reloadListener() {
        return new SimplePreparableReloadListener<>() {
            @Override
            protected Prepared m_5944_(
                    ResourceManager resources,
                    ProfilerFiller profiler
            ) {
                try {
                    // All three models are built from this one parsed jerry.geo.json, so
                    // PASSAGE_MODEL and TOM_MODEL share its geometry but are separate baked
                    // objects.
                    String geometry = text(resources, "geo/jerry.geo.json");
                    Model parsed = JsonUtil.GEO_GSON.fromJson(geometry, Model.class);
                    BakedGeoModel model = BakedModelFactory.getForNamespace("jerry")
                            .constructGeoModel(GeometryTree.fromModel(parsed));
                    BakedGeoModel passageModel = BakedModelFactory.getForNamespace("jerry")
                            .constructGeoModel(GeometryTree.fromModel(parsed));
                    BakedGeoModel tomModel = BakedModelFactory.getForNamespace("jerry")
                            .constructGeoModel(GeometryTree.fromModel(parsed));
                    JsonObject table = JsonParser
                            .parseString(text(resources, "animations/jerry.animation.json"))
                            .getAsJsonObject()
                            .getAsJsonObject("animations");
                    // A file without an animations object fails here instead of giving an empty
                    // animation set.
                    if (table == null) throw new IOException("Missing animation table");
                    return new Prepared(
                            model,
                            passageModel,
                            tomModel,
                            JsonUtil.GEO_GSON.fromJson(
                                    table,
                                    BakedAnimations.class
                            )
                    );
                } catch (IOException | RuntimeException error) {
                    // Any read or parse failure fails the whole reload with one wrapped exception,
                    // so no partial bundle is published.
                    throw new IllegalStateException(
                            "Unable to decode Jerry's private Java assets",
                            error
                    );
                }
            }

            @Override
            protected void m_5787_(
                    Prepared loaded,
                    ResourceManager resources,
                    ProfilerFiller profiler
            ) {
                // Textures and per-reload caches are dropped before the new manager is stored, so
                // nothing decoded from the old resources survives.
                generation++;
                releaseTextures();
                irises.clear();
                moods.clear();
                skins.clear();
                assets.resources = resources;
                prepared = loaded;
                registerModels();
            }
        };
    }

    public static ResourceLocation model(boolean passage) {
        registerModels();
        return passage ? PASSAGE_MODEL : MODEL;
    }

    public static ResourceLocation tomModel() {
        registerModels();
        return TOM_MODEL;
    }

    public static ResourceLocation animations() {
        registerModels();
        return ANIMATIONS;
    }

    private static void registerModels() {
        Prepared current = prepared;
        // Before the first reload or after clear nothing is registered, yet the accessors still
        // return their ids.
        if (current == null) return;

        Map<ResourceLocation, BakedGeoModel> models = GeckoLibCache.getBakedModels();
        // Entries are written only when they are not the same object, so repeated calls from the
        // accessors cost lookups but no writes.
        if (models.get(MODEL) != current.model())
            models.put(MODEL, current.model());
        if (models.get(PASSAGE_MODEL) != current.passageModel())
            models.put(PASSAGE_MODEL, current.passageModel());
        if (models.get(TOM_MODEL) != current.tomModel())
            models.put(TOM_MODEL, current.tomModel());

        Map<ResourceLocation, BakedAnimations> animations = GeckoLibCache.getBakedAnimations();
        if (animations.get(ANIMATIONS) != current.animations())
            animations.put(ANIMATIONS, current.animations());
    }

    public static ResourceLocation texture(String name) {
        // The lock covers lookup, decoding and registration, so two threads asking for one name
        // register it only once.
        synchronized (TEXTURES) {
            ResourceLocation existing = TEXTURES.get(name);
            if (existing != null) return existing;
            try {
                NativeImage image = image(name);
                ResourceLocation registered = Minecraft.m_91087_()
                        .m_91097_()
                        .m_118490_(
                                "jerry_private_" + name.replace('/', '_'),
                                new DynamicTexture(image)
                        );
                TEXTURES.put(name, registered);
                return registered;
            } catch (IOException error) {
                throw new IllegalStateException(
                        "Unable to decode Jerry texture " + name,
                        error
                );
            }
        }
    }

    public static NativeImage image(String name) throws IOException {
        ResourceManager manager = resources;
        // Fails until a reload has stored a manager, and again after clear.
        if (manager == null)
            throw new IOException("Jerry assets are not loaded yet");
        try (InputStream input = manager.m_215595_(
                jerry.id("textures/" + name + ".png")
        )) {
            // The caller owns the returned native image; texture() hands it over to a
            // DynamicTexture.
            return NativeImage.m_85058_(input);
        }
    }

    /**
     * Clears moods, textures, the manager and the prepared bundle, but not generation, irises or
     * skins.
     */
    public static void clear() {
        moods.clear();
        releaseTextures();
        resources = null;
        prepared = null;
    }

    private static void releaseTextures() {
        synchronized (TEXTURES) {
            Minecraft game = Minecraft.m_91087_();
            for (ResourceLocation texture : TEXTURES.values()) {
                // Each id is released from the texture manager; the null check lets this run when
                // no game instance exists.
                if (game != null) game.m_91097_().m_118513_(texture);
            }
            TEXTURES.clear();
        }
    }

    private static String text(
            ResourceManager manager,
            String path
    ) throws IOException {
        // Reads the whole resource as UTF-8 text; a missing file surfaces as an IOException, which
        // prepare wraps.
        try (InputStream input = manager.m_215595_(jerry.id(path))) {
            return new String(
                    input.readAllBytes(),
                    StandardCharsets.UTF_8
            );
        }
    }

    public record Prepared(
            BakedGeoModel model,
            BakedGeoModel passageModel,
            BakedGeoModel tomModel,
            BakedAnimations animations
    ) {}
}
