// Stand-in for Minecraft's Items: the vanilla items the mod names, registered by id, for running the mod without the game.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item f_41852_ = register("air");
    public static final Item f_42500_ = register("bone");
    public static final Item f_42405_ = register("wheat");
    public static final Item f_42527_ = register("salmon", new Item.Properties()
            .m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.1F).m_38767_()));
    public static final Item f_42531_ = register("cooked_salmon", new Item.Properties()
            .m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(0.8F).m_38767_()));
    public static final Item f_42486_ = register("cooked_porkchop", new Item.Properties()
            .m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.8F).m_38757_().m_38767_()));
    public static final Item f_42446_ = register("bucket", new Item.Properties().m_41487_(16));
    public static final Item f_42447_ = register("water_bucket", new Item.Properties().m_41487_(1));
    public static final Item f_42416_ = register("iron_ingot");
    public static final Item f_42025_ = register("iron_bars");
    public static final Item f_42401_ = register("string");
    public static final Item f_42451_ = register("redstone");
    public static final Item f_42411_ = register("bow", new Item.Properties().m_41503_(384));
    public static final Item f_42425_ = register("stone_sword", new Item.Properties().m_41503_(131));
    public static final Item f_42678_ = registerBlock("skeleton_skull");
    /**
     * A plain item here; in the game the filled map is a map item holding map data.
     */
    public static final Item f_42573_ = register("filled_map");
    public static final Item f_42524_ = register("clock");
    public static final Item f_42614_ = register("ender_eye");
    public static final Item f_42276_ = registerBlock("grass_block");
    public static final Item FLINT_AND_STEEL = BuiltInRegistries.f_257033_.register(
            new ResourceLocation("minecraft", "flint_and_steel"), new FlintAndSteelItem(new Item.Properties().m_41503_(64)));
    public static final Item f_151065_ = registerBlock("candle");
    public static final Item f_42000_ = registerBlock("torch");
    public static final Item f_42053_ = registerBlock("soul_torch");
    public static final Item f_42778_ = registerBlock("lantern");
    public static final Item f_42779_ = registerBlock("soul_lantern");
    public static final Item f_42647_ = registerBlock("oak_planks");
    public static final Item f_41837_ = registerBlock("cobblestone");
    public static final Item f_42008_ = registerBlock("glass");
    public static final Item f_41914_ = registerBlock("stone_bricks");
    public static final Item f_42594_ = registerBlock("oak_log");
    public static final Item f_41965_ = registerBlock("oak_stairs");
    public static final Item f_42027_ = registerBlock("oak_slab");
    public static final Item f_42342_ = registerBlock("oak_door");
    public static final Item f_42503_ = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "white_bed"),
            new BedItem(new Item.Properties().m_41487_(1)));
    public static final Item f_41960_ = registerBlock("crafting_table");
    public static final Item f_41962_ = registerBlock("furnace");

    // Items the mod names only by id (the things a dog can be asked to fetch, and what its recipes use): foods with their nourishment, then plain items.
    static {
        // Every food here gets saturation 0.6 and none is meat; in the game apple, potato and
        // melon slice have 0.3, the berries 0.1, cooked beef and mutton 0.8, and the cooked meats
        // count as meat.
        String[] foods = {"apple:4", "bread:5", "carrot:3", "potato:1", "beetroot:1", "melon_slice:2", "sweet_berries:2",
                "glow_berries:2", "cooked_beef:8", "cooked_chicken:6", "cooked_mutton:6", "cooked_cod:5"};
        for (String food : foods) {
            String[] parts = food.split(":");
            if (!BuiltInRegistries.f_257033_.containsKey(new ResourceLocation("minecraft", parts[0])))
                register(parts[0], new Item.Properties().m_41489_(new FoodProperties.Builder()
                        .m_38760_(Integer.parseInt(parts[1])).m_38758_(0.6F).m_38767_()));
        }
        // Each is a plain item with default properties; in the game snowballs and eggs stack to 16
        // and are thrown on use, and arrows are arrow items.
        for (String id : new String[]{"arrow", "stick", "feather", "leather", "sugar_cane", "coal", "charcoal", "raw_iron",
                "raw_gold", "gold_ingot", "raw_copper", "copper_ingot", "diamond", "emerald", "lapis_lazuli", "quartz",
                "amethyst_shard", "flint", "clay_ball", "snowball", "egg", "cocoa_beans"})
            if (!BuiltInRegistries.f_257033_.containsKey(new ResourceLocation("minecraft", id))) register(id);
    }

    private Items() {
    }

    private static Item registerBlock(String id) {
        return registerBlock(id, new Item.Properties());
    }

    // Block items place the block registered under the same id.
    private static Item registerBlock(String id, Item.Properties properties) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), new BlockItem(properties));
    }

    private static Item register(String id) {
        return register(id, new Item.Properties());
    }

    private static Item register(String id, Item.Properties properties) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), new Item(properties));
    }
}
