// Stand-in for Forge's GameData: fires the RegisterEvents on the mod bus in the game's registry order.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class GameData {
    // Blocks come first and items next, so item and block-entity suppliers may read block handles.
    private static final List<String> ORDER = List.of("block", "fluid", "item", "mob_effect", "sound_event",
            "potion", "enchantment", "entity_type", "block_entity_type", "particle_type", "menu");

    private GameData() {
    }

    // Posts one RegisterEvent per registry: the known order, then any other registry a DeferredRegister targets.
    public static List<ResourceKey<? extends Registry<?>>> postRegisterEvents(IEventBus modBus) {
        Map<ResourceLocation, ResourceKey<? extends Registry<?>>> keys = new LinkedHashMap<>();
        for (String name : ORDER) keys.put(new ResourceLocation(name), ResourceKey.m_135788_(new ResourceLocation(name)));
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.KEYS) keys.putIfAbsent(key.m_135782_(), key);
        List<ResourceKey<? extends Registry<?>>> fired = new ArrayList<>(keys.values());
        for (ResourceKey<? extends Registry<?>> key : fired) modBus.post(new RegisterEvent(key));
        return fired;
    }
}
