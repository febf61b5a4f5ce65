// Stand-in for Minecraft's ItemTags: the vanilla item tags the mod checks, for running the mod without the game.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("item"));

    // logs
    public static final TagKey<Item> f_13182_ = create("logs");
    // axes
    public static final TagKey<Item> f_271207_ = create("axes");
    // pickaxes
    public static final TagKey<Item> f_271360_ = create("pickaxes");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(name));
    }
}
