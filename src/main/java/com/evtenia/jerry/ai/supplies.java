/*
 * Fills a caller's map with item ids keyed by their spoken form. Eight woods times ten parts give
 * 80 entries, sixteen colours times five blocks give 80 more, and a fixed list follows.
 */
package com.evtenia.jerry.ai;

import java.util.Map;

final class supplies {
    private supplies() {}

    /**
     * Only adds to the given map: an existing entry with the same key is replaced, and nothing is
     * removed.
     */
    static void addTo(Map<String, String> items) {
        // Each wood and part are joined with an underscore, so dark_oak plus fence_gate gives
        // dark_oak_fence_gate, keyed as "dark oak fence gate".
        for (String wood : new String[]{"oak", "spruce", "birch", "jungle", "acacia",
                "dark_oak", "mangrove", "cherry"}) {
            for (String part : new String[]{"log", "planks", "stairs", "slab", "fence",
                    "fence_gate", "door", "trapdoor", "boat", "chest_boat"}) add(items, wood + "_" + part);
        }
        // Colours follow the same pattern: light_blue plus stained_glass gives
        // light_blue_stained_glass, keyed as "light blue stained glass".
        for (String color : new String[]{"white", "orange", "magenta", "light_blue", "yellow",
                "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown",
                "green", "red", "black"}) {
            for (String block : new String[]{"wool", "carpet", "concrete", "terracotta", "stained_glass"})
                add(items, color + "_" + block);
        }
        // Single ids are added as written. Those without an underscore, such as cobblestone, get
        // an identical key and value.
        for (String id : new String[]{
                "cobblestone", "stone", "dirt", "coarse_dirt", "rooted_dirt", "sand", "red_sand", "gravel",
                "cobbled_deepslate", "deepslate", "granite", "diorite", "andesite", "tuff", "calcite",
                "obsidian", "netherrack", "soul_sand", "soul_soil", "basalt", "blackstone", "end_stone",
                "glass", "glass_pane", "bricks", "brick", "stone_bricks", "nether_bricks", "nether_brick",
                "torch", "soul_torch", "lantern", "soul_lantern", "ladder", "rail", "powered_rail",
                "chest", "barrel", "furnace", "crafting_table", "hopper", "bucket", "water_bucket",
                "wheat_seeds", "pumpkin_seeds", "melon_seeds", "beetroot_seeds", "pumpkin", "melon",
                "cactus", "bamboo", "kelp", "dried_kelp", "nether_wart",
                "brown_mushroom", "red_mushroom",
                "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy",
                "cornflower", "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony",
                "fern", "vine",
                "iron_pickaxe", "stone_pickaxe", "iron_axe", "stone_axe", "iron_shovel",
                "stone_shovel", "iron_sword", "bow", "crossbow", "shield", "shears", "fishing_rod",
                "flint_and_steel", "paper", "book", "compass", "clock", "lead", "name_tag", "saddle",
                "slime_ball", "gunpowder", "rotten_flesh", "spider_eye", "ender_pearl", "blaze_rod",
                "blaze_powder", "ghast_tear", "magma_cream", "prismarine_shard", "prismarine_crystals",
                "nautilus_shell", "beef", "chicken", "porkchop", "mutton", "rabbit", "cod", "salmon",
                "rabbit_hide", "honeycomb", "honey_bottle", "sugar", "cocoa_beans", "cookie",
                "baked_potato", "golden_carrot"}) add(items, id);
    }

    // Keyed by the spoken form, e.g. "dark oak log" -> "dark_oak_log".
    private static void add(Map<String, String> items, String id) {
        items.put(id.replace('_', ' '), id);
    }
}
