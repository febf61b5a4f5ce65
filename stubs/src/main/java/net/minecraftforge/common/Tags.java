// Stand-in for Forge's Tags: the shared forge: tags the mod checks.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    private Tags() {
    }

    public static class Blocks {
        private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block"));

        // forge:ores, every ore block: the members of all vanilla *_ores block tags.
        public static final TagKey<Block> ORES = TagKey.m_203882_(REGISTRY, new ResourceLocation("forge", "ores"));
        // forge:glass, glass blocks of every colour.
        public static final TagKey<Block> GLASS = TagKey.m_203882_(REGISTRY, new ResourceLocation("forge", "glass"));
        // forge:glass_panes, glass panes of every colour.
        public static final TagKey<Block> GLASS_PANES = TagKey.m_203882_(REGISTRY, new ResourceLocation("forge", "glass_panes"));

        private Blocks() {
        }
    }
}
