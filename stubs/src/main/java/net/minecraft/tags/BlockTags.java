// Stand-in for Minecraft's BlockTags: the vanilla block tags the mod checks, for running the mod without the game.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block"));

    // sand
    public static final TagKey<Block> f_13029_ = create("sand");
    // leaves
    public static final TagKey<Block> f_13035_ = create("leaves");
    // small_flowers
    public static final TagKey<Block> f_13037_ = create("small_flowers");
    // beds
    public static final TagKey<Block> f_13038_ = create("beds");
    // fences
    public static final TagKey<Block> f_13039_ = create("fences");
    // gold_ores
    public static final TagKey<Block> f_13043_ = create("gold_ores");
    // base_stone_overworld
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    // climbable
    public static final TagKey<Block> f_13082_ = create("climbable");
    // planks
    public static final TagKey<Block> f_13090_ = create("planks");
    // logs
    public static final TagKey<Block> f_13106_ = create("logs");
    // iron_ores
    public static final TagKey<Block> f_144258_ = create("iron_ores");
    // diamond_ores
    public static final TagKey<Block> f_144259_ = create("diamond_ores");
    // redstone_ores
    public static final TagKey<Block> f_144260_ = create("redstone_ores");
    // lapis_ores
    public static final TagKey<Block> f_144261_ = create("lapis_ores");
    // coal_ores
    public static final TagKey<Block> f_144262_ = create("coal_ores");
    // emerald_ores
    public static final TagKey<Block> f_144263_ = create("emerald_ores");
    // copper_ores
    public static final TagKey<Block> f_144264_ = create("copper_ores");
    // candles
    public static final TagKey<Block> f_144265_ = create("candles");
    // dirt
    public static final TagKey<Block> f_144274_ = create("dirt");
    // animals_spawnable_on
    public static final TagKey<Block> f_184228_ = create("animals_spawnable_on");

    private BlockTags() {
    }

    /**
     * These keys start with no members in this stub, and only TagKey.add puts blocks in them,
     * while the game fills block tags from data pack tag files on load.
     */
    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(name));
    }
}
