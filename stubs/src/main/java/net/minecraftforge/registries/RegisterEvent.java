// Stand-in for Forge's RegisterEvent: fired on the mod bus once per registry; entries registered through it go
// into the game registry of that key.
package net.minecraftforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    private boolean matches(ResourceKey<? extends Registry<?>> key) {
        return registryKey.m_135782_().equals(key.m_135782_());
    }

    // Creates and registers one value when key is this event's registry; returns it, or null for another registry.
    public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<? extends T> valueSupplier) {
        if (!matches(key)) return null;
        Registry<T> registry = BuiltInRegistries.get(key);
        if (registry.containsKey(name))
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        T value = valueSupplier.get();
        if (value == null) throw new NullPointerException("Supplier for " + name + " returned null");
        registry.register(name, value);
        return value;
    }

    // Runs consumer with a helper for key when key is this event's registry.
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (matches(key)) consumer.accept((name, value) -> register(key, name, () -> value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        // A bare name goes into the namespace of the mod being loaded.
        default void register(String name, T value) {
            register(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name), value);
        }
    }
}
