// Stand-in for Minecraft's TagKey: a named group of registered values, with its members kept here, for running the mod without the game.
package net.minecraft.tags;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    // members of every tag, by tag
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    // create
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @SafeVarargs
    public final TagKey<T> add(T... values) {
        Set<Object> set = MEMBERS.computeIfAbsent(this, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        Collections.addAll(set, values);
        return this;
    }

    public boolean contains(Object value) {
        Set<Object> set = MEMBERS.get(this);
        return value != null && set != null && set.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
