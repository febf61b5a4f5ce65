/*
 * Serves as the mod's entry point. It owns one deferred register per registry type and declares
 * every block, block entity, entity type, item, sound and mob effect as a static registry handle.
 * Static fields initialize top to bottom when the class loads, queuing each entry in its register.
 * The constructor then attaches all registers to the mod event bus so Forge creates the objects
 * during its registration events, and it adds listeners for entity attributes and creative-tab
 * contents. It also registers both config specs and starts networking and the animation library.
 */
package com.evtenia.jerry;

import com.evtenia.jerry.ai.dialogue;
import com.evtenia.jerry.ai.threats;
import com.evtenia.jerry.block.bars;
import com.evtenia.jerry.block.carving;
import com.evtenia.jerry.block.mural;
import com.evtenia.jerry.block.nightmare;
import com.evtenia.jerry.entity.cage;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.decoy;
import com.evtenia.jerry.entity.ferry;
import com.evtenia.jerry.entity.gibbet;
import com.evtenia.jerry.entity.hound;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.remnant;
import com.evtenia.jerry.entity.rift;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.internal.animation.GeckoLib;
import com.evtenia.jerry.item.chocolate;
import com.evtenia.jerry.item.hat;
import com.evtenia.jerry.item.lure;
import com.evtenia.jerry.item.shackles;
import com.evtenia.jerry.network.network;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The annotation value has to match the mod id Forge loads this class for; it reuses ID so the id
 * string is written only once.
 */
@Mod(jerry.ID)
public final class jerry {
    public static final String ID = "jerry";
    /**
     * Every register uses namespace ID, so a name passed to register becomes jerry:name. Each
     * register must be declared above the first field that registers into it, because static
     * initializers run in source order and an earlier field would find the register still null.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ID);
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    public static final DeferredRegister<BlockEntityType<?>> TILES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, ID);
    /**
     * Blocks are registered by no-argument constructor reference, so each block class supplies its
     * own properties.
     */
    public static final RegistryObject<Block> NIGHTMARE =
            BLOCKS.register("nightmare_wall", nightmare::new);
    public static final RegistryObject<Block> MURAL =
            BLOCKS.register("ritual_mural", mural::new);
    /**
     * The block-entity type is built inside the supplier, so MURAL.get() runs only when the
     * block-entity registry fires, after blocks have been created; evaluating it at field
     * initialization would fail because the block does not exist yet.
     */
    public static final RegistryObject<BlockEntityType<mural.Tile>> MURAL_TILE =
            TILES.register("ritual_mural", () -> BlockEntityType.Builder
            .m_155273_(mural.Tile::new, MURAL.get()).m_58966_(null));
    public static final RegistryObject<Block> CAGE_BAR =
            BLOCKS.register("cage_bar", bars::new);
    public static final RegistryObject<Block> CARVED_DETAIL =
            BLOCKS.register("carved_detail", carving::new);
    /**
     * Uses the same deferred pattern as MURAL_TILE, and binds this tile type only to NIGHTMARE, so
     * only nightmare wall blocks carry it.
     */
    public static final RegistryObject<BlockEntityType<nightmare.Tile>> NIGHTMARE_TILE =
            TILES.register("nightmare_wall",
            () -> BlockEntityType.Builder.m_155273_(nightmare.Tile::new, NIGHTMARE.get()).m_58966_(null));
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, ID);

    /**
     * JERRY and IMPOSTOR both construct companion with identical builder settings; only the
     * registry and build names differ, so code that must tell them apart has to compare entity
     * types, not classes.
     */
    public static final RegistryObject<EntityType<companion>> JERRY = ENTITIES.register("jerry",
            () -> EntityType.Builder.m_20704_(companion::new, MobCategory.CREATURE)
            .m_20699_(0.6F, 0.9F).m_20702_(12).m_20712_(ID));
    public static final RegistryObject<EntityType<companion>> IMPOSTOR = ENTITIES.register("fake_jerry",
            () -> EntityType.Builder.m_20704_(companion::new, MobCategory.CREATURE)
            .m_20699_(0.6F, 0.9F).m_20702_(12).m_20712_("fake_jerry"));
    public static final RegistryObject<EntityType<performer>> STORY_ACTOR = ENTITIES.register("actor",
            () -> EntityType.Builder.m_20704_(performer::new, MobCategory.CREATURE)
            .m_20699_(0.6F, 0.7F).m_20702_(16).m_20717_(1).m_20712_("actor"));
    /**
     * The explicit rift type argument pins the builder's generic type so the supplier yields
     * EntityType of rift.
     */
    public static final RegistryObject<EntityType<rift>> FLOOR_RIFT = ENTITIES.register("rift",
            () -> EntityType.Builder.<rift>m_20704_(rift::new, MobCategory.MISC)
            .m_20699_(2.5F, 0.15F).m_20702_(12).m_20717_(10).m_20712_("rift"));
    public static final RegistryObject<EntityType<ferry>> DOG_FERRY = ENTITIES.register("ferry",
            () -> EntityType.Builder.m_20704_(ferry::new, MobCategory.MISC)
            .m_20699_(4.2F, 0.5625F).m_20719_().m_20702_(20).m_20717_(1).m_20712_("ferry"));
    /**
     * This is the only entity type here placed in the MONSTER category. Its registry name is
     * pale_wolf, and renamed maps the older name passage_wolf onto it.
     */
    public static final RegistryObject<EntityType<hound>> PASSAGE_WOLF = ENTITIES.register("pale_wolf",
            () -> EntityType.Builder.m_20704_(hound::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 0.9F).m_20702_(12).m_20712_("pale_wolf"));
    public static final RegistryObject<EntityType<remnant>> CAT_REMNANT =
            ENTITIES.register("injured_cat", () -> EntityType.Builder.m_20704_(remnant::new, MobCategory.MISC)
            .m_20699_(2.4F, 1.65F).m_20702_(10).m_20717_(2).m_20712_("injured_cat"));
    public static final RegistryObject<EntityType<cage>> CONTAINMENT_CAGE = ENTITIES.register("fire_cage",
            () -> EntityType.Builder.m_20704_(cage::new, MobCategory.MISC)
            .m_20699_(5.0F, 4.5F).m_20719_().m_20702_(16).m_20717_(10).m_20712_("fire_cage"));
    public static final RegistryObject<EntityType<decoy>> DOG_DECOY =
            ENTITIES.register("stitched_wolf", () -> EntityType.Builder.m_20704_(decoy::new, MobCategory.MISC)
            .m_20699_(1.1F, 0.95F).m_20702_(12).m_20717_(10).m_20712_("stitched_wolf"));
    public static final RegistryObject<Item> DARKEST_CHOCOLATE = ITEMS.register("darkest_chocolate",
            () -> new chocolate(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WITCH_HAT = ITEMS.register("witch_hat",
            () -> new hat(new Item.Properties().m_41487_(1)));
    /**
     * The item and the entity type are both named stitched_wolf; they live in different
     * registries, so the shared name does not clash.
     */
    public static final RegistryObject<Item> DOG_DECOY_ITEM = ITEMS.register("stitched_wolf",
            () -> new lure(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<EntityType<gibbet>> HANGING_CAGE =
            ENTITIES.register("hanging_cage", () -> EntityType.Builder.m_20704_(gibbet::new, MobCategory.MISC)
            .m_20699_(5.0F, 6.0F).m_20719_().m_20702_(16).m_20717_(1).m_20712_("hanging_cage"));
    public static final RegistryObject<Item> HANGING_CAGE_ITEM = ITEMS.register("hanging_cage",
            () -> new shackles(new Item.Properties().m_41487_(1)));

    /**
     * Each sound handle is created by sound, which registers into SOUNDS. That field is declared
     * above, as the static initialization order requires.
     */
    public static final RegistryObject<SoundEvent> EXCUSE = sound("excuse");
    public static final RegistryObject<SoundEvent> KEY = sound("key");
    public static final RegistryObject<SoundEvent> PACT = sound("pact");
    /**
     * One sound is registered per threat line, named by that line's sound value, in the order
     * threats.all() returns. If two lines share a name, DeferredRegister rejects the second
     * registration while this class loads.
     */
    public static final List<RegistryObject<SoundEvent>> THREATS = threats.all().stream()
            .map(line -> sound(line.sound())).toList();
    public static final RegistryObject<SoundEvent> FLASHBACK = sound("flashback");
    public static final RegistryObject<SoundEvent> SENDOFF = sound("sendoff");
    /**
     * Works like THREATS: one sound per dialogue line, with the same duplicate-name rule.
     */
    public static final List<RegistryObject<SoundEvent>> DIALOGUE = dialogue.all().stream()
            .map(line -> sound(line.sound())).toList();
    /**
     * JOKE gets its own handle from dialogue.JOKE rather than being looked up in the DIALOGUE
     * list.
     */
    public static final RegistryObject<SoundEvent> JOKE = sound(dialogue.JOKE.sound());
    public static final RegistryObject<EntityType<remains>> REMAINS =
            ENTITIES.register("wolf_remains", () -> EntityType.Builder.m_20704_(remains::new,
            MobCategory.MISC).m_20699_(1.8F, 0.5F).m_20702_(10).m_20712_("wolf_remains"));
    public static final RegistryObject<EntityType<tom>> TOM = ENTITIES.register("tom",
            () -> EntityType.Builder.m_20704_(tom::new, MobCategory.CREATURE)
            .m_20699_(0.6F, 0.85F).m_20702_(10).m_20712_("tom"));
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, ID);
    /**
     * MobEffect's constructor is not public, so the effect is created as an empty anonymous
     * subclass. The category marks it harmful, and the second argument is the effect's colour.
     */
    public static final RegistryObject<MobEffect> RITUAL_VISION =
            EFFECTS.register("ritual_vision", () -> new MobEffect(
            MobEffectCategory.HARMFUL, 0x8C1010) {
    });
    /**
     * The egg receives the JERRY handle itself rather than its value, so the entity type is looked
     * up only when the egg needs it. The two hex values are the egg's two colours.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("jerry_spawn_egg",
            () -> new ForgeSpawnEggItem(JERRY, 0xE5E2D9, 0x8D1826, new Item.Properties()));
    public static final RegistryObject<SoundEvent> MUTTER = sound("mutter");
    public static final RegistryObject<SoundEvent> GROWL = sound("growl");
    public static final RegistryObject<SoundEvent> ROAR = sound("roar");
    public static final RegistryObject<SoundEvent> WHISPER = sound("whisper");
    public static final RegistryObject<SoundEvent> CHASE = sound("chase");
    public static final RegistryObject<SoundEvent> MARK = sound("mark");
    public static final RegistryObject<SoundEvent> FUNNY = sound("funny");
    public static final RegistryObject<SoundEvent> SLAM = sound("slam");
    public static final RegistryObject<SoundEvent> RUMMAGE = sound("rummage");
    public static final RegistryObject<SoundEvent> INVOCATION = sound("invocation");
    public static final RegistryObject<SoundEvent> BELIEF = sound("belief");
    public static final RegistryObject<SoundEvent> ENOUGH = sound("enough");
    public static final RegistryObject<SoundEvent> CHANT = sound("chant");
    public static final RegistryObject<SoundEvent> INTRO = sound("intro");
    public static final RegistryObject<SoundEvent> ACTIVATION = sound("activation");
    public static final RegistryObject<SoundEvent> GRAB = sound("grab");
    public static final RegistryObject<SoundEvent> PURSUIT = sound("pursuit");
    public static final RegistryObject<SoundEvent> ESCAPE = sound("escape");
    public static final RegistryObject<SoundEvent> SHRIEK = sound("shriek");
    public static final RegistryObject<SoundEvent> BEHEADING = sound("beheading");
    public static final RegistryObject<SoundEvent> CACKLE = sound("cackle");
    public static final RegistryObject<SoundEvent> REBIRTH = sound("rebirth");
    public static final RegistryObject<SoundEvent> TRESPASS = sound("trespass");
    public static final RegistryObject<SoundEvent> CHEATING = sound("cheating");
    public static final RegistryObject<SoundEvent> SMACK = sound("smack");
    public static final RegistryObject<SoundEvent> CESSATION = sound("cessation");

    public static final RegistryObject<SoundEvent> MAULING = sound("mauling");

    public static final RegistryObject<SoundEvent> POUNCE = sound("pounce");

    /**
     * Runs once, when Forge constructs the mod. Every register must be attached to the mod bus
     * here, before the registry events fire, or its queued entries are never created.
     */
    public jerry() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ENTITIES.register(bus);
        BLOCKS.register(bus);
        TILES.register(bus);
        ITEMS.register(bus);
        SOUNDS.register(bus);
        EFFECTS.register(bus);
        // Attributes are requested through an event on the mod bus, and the attributes method
        // below answers it.
        bus.addListener(this::attributes);
        // The lambda's declared parameter type tells addListener which event to receive. Tabs are
        // matched by key: the egg goes into the first tab, and the decoy, chocolate and hanging
        // cage go into the second. WITCH_HAT is placed in neither tab.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.f_256731_) {
                event.accept(EGG);
            }
            if (event.getTabKey() == CreativeModeTabs.f_256869_) {
                event.accept(DOG_DECOY_ITEM);
                event.accept(DARKEST_CHOCOLATE);
                event.accept(HANGING_CAGE_ITEM);
            }
        });
        // Both specs are handed to Forge here, which ties config.SERVER to per-world files and
        // config.CLIENT to the local game.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER, config.SERVER);
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT, config.CLIENT);
        // Networking and animation setup come last, after all registers, listeners and configs are
        // in place.
        network.register();
        GeckoLib.shadowInit();
    }

    /**
     * Supplies a built attribute set for each living entity type that needs one. JERRY and
     * IMPOSTOR share companion's attributes, and TOM reuses the vanilla wolf attributes. A new
     * living entity type registered above needs its own put here, since a living entity without
     * registered attributes cannot be created.
     */
    private void attributes(EntityAttributeCreationEvent event) {
        event.put(PASSAGE_WOLF.get(), hound.attributes().m_22265_());
        event.put(JERRY.get(), companion.attributes().m_22265_());
        event.put(IMPOSTOR.get(), companion.attributes().m_22265_());
        event.put(STORY_ACTOR.get(), performer.attributes().m_22265_());
        event.put(TOM.get(), Wolf.m_30425_().m_22265_());
    }

    /**
     * Queues a sound whose registry name and sound-event id are the same jerry location. Every
     * sound name must therefore be unique across this class, including the threat and dialogue
     * lists.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id(name)));
    }

    /**
     * Builds a location in this mod's namespace; for example, id("growl") gives jerry:growl.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(ID, path);
    }
}
