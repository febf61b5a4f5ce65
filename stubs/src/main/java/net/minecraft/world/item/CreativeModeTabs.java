// Stand-in for Minecraft's CreativeModeTabs: keys of the vanilla creative tabs the mod fills, for running the mod without the game.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));

    public static final ResourceKey<CreativeModeTab> f_256731_ = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
    }

    // Every tab key here, for the launcher to fire one contents event per tab.
    public static List<ResourceKey<CreativeModeTab>> keys() {
        return List.of(f_256731_, f_256869_);
    }
}
