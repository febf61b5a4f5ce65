// Stand-in for Minecraft's MappedRegistry: a Registry kept in insertion-ordered maps, for running the mod without the game.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    // Forge's remaps for the open world: old names that read as the entries they were remapped to.
    private Map<ResourceLocation, T> aliases = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public synchronized T register(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null && old != value) byValue.remove(old);
        byValue.put(value, id);
        return value;
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        return id == null ? null : byId.getOrDefault(id, aliases.get(id));
    }

    // The next world's remaps replace the last one's.
    public synchronized void aliases(Map<ResourceLocation, T> remapped) {
        aliases = Map.copyOf(remapped);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
