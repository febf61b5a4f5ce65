// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered by id, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraftforge.common.Tags;

public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Most blocks here share strength 1.5 and resistance 6.0, which are stone's values in the
     * game; the game's own values vary by block, with dirt breaking at 0.5.
     */
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F).noCollision()));
    public static final Block f_50034_ = register("grass", new BushBlock(Properties.m_284310_().replaceable()));
    public static final Block f_50035_ = register("fern", new BushBlock(Properties.m_284310_().replaceable()));
    public static final Block f_50070_ = register("wither_rose", new BushBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * The game's wall torch breaks at once; this stub gives it strength 1.5.
     */
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Fire is a plain Block in this stub, so it never spreads or burns out, unlike the game's fire
     * block, which does both on its ticks.
     */
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().noCollision().replaceable().m_222994_().m_60953_(state -> 15)));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().noCollision().replaceable().m_222994_().m_60953_(state -> 15)));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().m_60913_(0.1F, 0.1F).noCollision().replaceable()));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_()));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50135_ = register("soul_sand", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50183_ = register("iron_bars", new IronBarsBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50184_ = register("chain", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_()));
    public static final Block f_50216_ = register("oak_trapdoor", new TrapDoorBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50267_ = register("tripwire", new TripWireBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50330_ = register("redstone_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(Properties.m_284310_().replaceable()));
    public static final Block f_50360_ = register("large_fern", new DoublePlantBlock(Properties.m_284310_().replaceable()));
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_().m_222994_()));
    public static final Block f_50399_ = register("bookshelf", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50404_ = register("spruce_slab", new SlabBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50451_ = register("nether_wart_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50484_ = register("spruce_door", new DoorBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50540_ = register("hay_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50635_ = register("spruce_stairs", new StairBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50661_ = register("dark_oak_fence", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_()));
    /**
     * Light here is 15 for every campfire state, and 10 for the soul campfire below; in the game a
     * campfire gives that light only while lit, and none once put out.
     */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60913_(2.0F, 2.0F).m_60955_().m_60953_(state -> 15)));
    public static final Block f_50684_ = register("soul_campfire", new Block(Properties.m_284310_().m_60913_(2.0F, 2.0F).m_60955_().m_60953_(state -> 10)));
    public static final Block f_50685_ = register("sweet_berry_bush", new BushBlock(Properties.m_284310_()));
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50708_ = register("lantern", new LanternBlock(Properties.m_284310_().m_60913_(3.5F, 3.5F).m_60953_(state -> 15)));
    public static final Block f_50718_ = register("barrel", new BarrelBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50741_ = register("spruce_planks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * The game's light block cannot be broken, having strength -1; this stub gives it strength
     * 1.5.
     */
    public static final Block f_152480_ = register("light", new LightBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152482_ = register("candle", new CandleBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * The game's powder snow breaks at strength 0.25, not 0.5 as here.
     */
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F).noCollision()));
    public static final Block f_152523_ = register("white_candle", new CandleBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152537_ = register("dripstone_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152550_ = register("deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152588_ = register("pointed_dripstone", new PointedDripstoneBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220852_ = register("mud_brick_wall", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_()));
    public static final Block f_244299_ = register("chiseled_bookshelf", new ChiseledBookShelfBlock(Properties.m_284310_().m_60913_(1.5F, 6.0F)));

    // Blocks the mod reaches only through their items, so its block items have something to place.
    public static final Block TORCH = register("torch", new TorchBlock(Properties.m_284310_()));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(Properties.m_284310_()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(Properties.m_284310_().m_60913_(3.5F, 3.5F).m_60953_(state -> 10)));
    public static final Block GLASS = register("glass", new GlassBlock(Properties.m_284310_().m_60913_(0.3F, 0.3F)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.m_284310_().m_60913_(3.0F, 3.0F)));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2F, 0.2F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.m_284310_().m_60913_(2.5F, 2.5F)));
    public static final Block FURNACE = register("furnace", new Block(Properties.m_284310_().m_60913_(3.5F, 3.5F)));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(Properties.m_284310_().m_60913_(1.0F, 1.0F).m_60955_()));

    static {
        // The vanilla tags these blocks belong to.
        BlockTags.f_13038_.add(WHITE_BED);
        // These tags gain their blocks through code here, while the game fills its block tags from
        // data packs.
        Tags.Blocks.GLASS.add(GLASS);
        BlockTags.f_13029_.add(f_49992_, f_49993_);
        BlockTags.f_13037_.add(f_50070_);
        BlockTags.f_13039_.add(f_50661_);
        BlockTags.f_13061_.add(f_50069_, f_152550_, f_152496_);
        BlockTags.f_13082_.add(f_50155_);
        BlockTags.f_13090_.add(f_50705_, f_50741_, f_50745_);
        BlockTags.f_13106_.add(f_49999_, f_50004_);
        BlockTags.f_144265_.add(f_152482_, f_152523_);
        BlockTags.f_144274_.add(f_50493_, f_50440_, f_152544_);
        BlockTags.f_184228_.add(f_50440_);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }
}
