package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

// Old registry names in a saved world: renamed entity types, the renamed decoy item and renamed sounds are remapped.
class renamedTest {
    @Test
    void oldNamesPointAtTheCurrentEntries() throws Throwable {
        game.play(".quit");
        game.inGame(inGame.class, "remap");
    }

    // Runs inside the game's class loader, where the registries were filled; Forge posts the event on the game bus.
    public static final class inGame {
        public static void remap() {
            MissingMappingsEvent.Mapping<Object> ferry = new MissingMappingsEvent.Mapping<>(new ResourceLocation("jerry", "dog_ferry"));
            MissingMappingsEvent.Mapping<Object> unknown = new MissingMappingsEvent.Mapping<>(new ResourceLocation("jerry", "no_such_dog"));
            MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(ForgeRegistries.Keys.ENTITY_TYPES, List.of(ferry, unknown)));
            assertSame(jerry.DOG_FERRY.get(), ferry.getTarget());
            assertEquals(MissingMappingsEvent.Action.DEFAULT, unknown.getAction());
            assertNull(unknown.getTarget());

            MissingMappingsEvent.Mapping<Object> decoy = new MissingMappingsEvent.Mapping<>(new ResourceLocation("jerry", "dog_decoy"));
            MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(ForgeRegistries.Keys.ITEMS, List.of(decoy)));
            assertSame(jerry.DOG_DECOY_ITEM.get(), decoy.getTarget());

            MissingMappingsEvent.Mapping<Object> mutter = new MissingMappingsEvent.Mapping<>(new ResourceLocation("jerry", "monster_mutter"));
            MissingMappingsEvent.Mapping<Object> current = new MissingMappingsEvent.Mapping<>(new ResourceLocation("jerry", "growl"));
            MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(ForgeRegistries.Keys.SOUND_EVENTS, List.of(mutter, current)));
            assertSame(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jerry", "growl")), mutter.getTarget());
            assertEquals(MissingMappingsEvent.Action.DEFAULT, current.getAction());
        }
    }
}
