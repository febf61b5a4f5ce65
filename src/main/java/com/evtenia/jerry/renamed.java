/*
 * Keeps worlds saved under older names loading with their entities and decoy items intact. When
 * Forge reports missing entries in this mod's namespace, each known old name is pointed at its
 * current entry. Any other missing name is left to Forge's usual handling.
 */
package com.evtenia.jerry;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/** Worlds written before the reorganization continue to load. */
@Mod.EventBusSubscriber(modid = jerry.ID)
public final class renamed {
    /**
     * Keys are old entity names without namespace. The suppliers delay RegistryObject lookups
     * until the event fires, so a saved dog_ferry becomes the current ferry type.
     */
    private static final Map<String, Supplier<EntityType<?>>> ENTITIES = Map.of(
            "impostor", () -> jerry.IMPOSTOR.get(),
            "story_actor", () -> jerry.STORY_ACTOR.get(),
            "floor_rift", () -> jerry.FLOOR_RIFT.get(),
            "dog_ferry", () -> jerry.DOG_FERRY.get(),
            "passage_wolf", () -> jerry.PASSAGE_WOLF.get(),
            "cat_remnant", () -> jerry.CAT_REMNANT.get(),
            "containment_cage", () -> jerry.CONTAINMENT_CAGE.get(),
            "dog_decoy", () -> jerry.DOG_DECOY.get());

    private renamed() {}

    @SubscribeEvent
    public static void oldNames(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<EntityType<?>> mapping : event.getMappings(
                ForgeRegistries.Keys.ENTITY_TYPES, jerry.ID)) {
            Supplier<EntityType<?>> current = ENTITIES.get(mapping.getKey().m_135815_());
            // Names absent from the table get no remap.
            if (current != null) mapping.remap(current.get());
        }
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(
                ForgeRegistries.Keys.ITEMS, jerry.ID)) {
            // The decoy item is the only renamed item, so it is checked directly.
            if (mapping.getKey().m_135815_().equals("dog_decoy")) {
                mapping.remap(jerry.DOG_DECOY_ITEM.get());
            }
        }
    }
}
