// Stand-in for Forge's ModLoadingContext: keeps the configs the mod registers and the namespace being loaded.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();
    private volatile String activeNamespace = "minecraft";

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, ModConfig.defaultFileName(activeNamespace, type));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        synchronized (configs) {
            configs.add(new ModConfig(type, spec, activeNamespace, fileName));
        }
    }

    // Every config registered so far, in order; the launcher loads files into their specs.
    public List<ModConfig> getConfigs() {
        synchronized (configs) {
            return Collections.unmodifiableList(new ArrayList<>(configs));
        }
    }

    public String getActiveNamespace() {
        return activeNamespace;
    }

    // The launcher sets the mod id here before constructing the mod.
    public void setActiveNamespace(String namespace) {
        activeNamespace = namespace;
    }
}
