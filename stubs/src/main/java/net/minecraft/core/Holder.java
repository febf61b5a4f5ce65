// Stand-in for Minecraft's Holder: a registered value with its key, for running the mod without the game.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    // value
    T m_203334_();

    // unwrapKey
    Optional<ResourceKey<T>> m_203543_();

    default T value() {
        return m_203334_();
    }

    // is(id)
    default boolean m_203373_(ResourceLocation id) {
        return m_203543_().map(key -> key.m_135782_().equals(id)).orElse(false);
    }

    // is(tag)
    default boolean m_203656_(TagKey<T> tag) {
        return tag.contains(m_203334_());
    }

    // direct: a holder with no key
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        // key
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
