// Stand-in for Minecraft's Registry: a named map from ResourceLocation to values, both ways, for running the mod without the game.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    // register (replaces an earlier value under the same id); returns value
    T register(ResourceLocation id, T value);

    // getKey: null when the value is not registered
    ResourceLocation m_7981_(T value);

    // get: null when absent
    T m_7745_(ResourceLocation id);

    // get by key
    default T m_6246_(ResourceKey<T> key) {
        return key == null ? null : m_7745_(key.m_135782_());
    }

    // containsKey
    default boolean m_7804_(ResourceLocation id) {
        return m_7745_(id) != null;
    }

    default boolean containsKey(ResourceLocation id) {
        return m_7804_(id);
    }

    // getHolder
    default Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        T value = m_6246_(key);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }

    // asLookup
    default HolderGetter<T> m_255303_() {
        return this::m_203636_;
    }
}
