// Stand-in for Minecraft's Registry: a named map from ResourceLocation to values, both ways, for running the mod without the game.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    // key: this registry's own key
    ResourceKey<? extends Registry<T>> m_123023_();

    // register (replaces an earlier value under the same id); returns value
    T register(ResourceLocation id, T value);

    // getKey: null when the value is not registered
    ResourceLocation m_7981_(T value);

    // get: null when absent
    T m_7745_(ResourceLocation id);

    // keySet
    Set<ResourceLocation> m_6566_();

    // entrySet
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }

    // getResourceKey
    default Optional<ResourceKey<T>> m_7854_(T value) {
        ResourceLocation id = m_7981_(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(m_123023_(), id));
    }

    // get by key
    default T m_6246_(ResourceKey<T> key) {
        return key == null ? null : m_7745_(key.m_135782_());
    }

    // getOptional
    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    // containsKey
    default boolean m_7804_(ResourceLocation id) {
        return m_7745_(id) != null;
    }

    default boolean containsKey(ResourceLocation id) {
        return m_7804_(id);
    }

    default T get(ResourceLocation id) {
        return m_7745_(id);
    }

    default ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    default Set<ResourceLocation> keySet() {
        return m_6566_();
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    // getHolder
    default Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        T value = m_6246_(key);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }

    // wrapAsHolder
    default Holder<T> m_263177_(T value) {
        Optional<ResourceKey<T>> key = m_7854_(value);
        return key.<Holder<T>>map(k -> new Holder.Reference<>(k, value)).orElseGet(() -> Holder.m_205709_(value));
    }

    // asLookup
    default HolderGetter<T> m_255303_() {
        return this::m_203636_;
    }
}
