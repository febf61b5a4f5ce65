// Stand-in launcher: the seam where the mod's mixins are applied before any mod or host class loads.
package net.minecraftforge.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

import net.minecraftforge.standin.mixin.GameLoader;

final class MixinStage {
    // The manifest attribute naming a mod file's mixin configurations, read as Forge's loader reads it.
    private static final String MIXIN_CONFIGS = "MixinConfigs";
    private static ClassLoader game;

    private MixinStage() {
    }

    /**
     * The class loader the game runs in. Forge's loader applies the mixin configurations named by the mod
     * files' manifests through sponge-mixin before the targets load; here that is a class loader (with the
     * host's minimal mixin service) that transforms the mod and the stand-in targets as they load. Inside that
     * loader, this answers the loader itself.
     */
    static synchronized ClassLoader loader() {
        ClassLoader own = MixinStage.class.getClassLoader();
        if (own instanceof GameLoader) return own;
        if (game == null) game = GameLoader.start(own, configs(own));
        return game;
    }

    // Every configuration named by a MixinConfigs attribute of a manifest on the class path.
    static List<String> configs(ClassLoader loader) {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String names = new Manifest(in).getMainAttributes().getValue(MIXIN_CONFIGS);
                    if (names == null) continue;
                    for (String name : names.split(",")) if (!name.isBlank() && !configs.contains(name.strip()))
                        configs.add(name.strip());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }
}
