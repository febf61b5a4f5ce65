// Stand-in for Forge's RegistryObject: a handle to a registry entry by name, filled in when its registry's
// RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private volatile T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<? super T>> registryKey) {
        this.name = name;
        this.key = ResourceKey.m_135785_(cast(registryKey), name);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<? extends Registry<? super T>> key) {
        return (ResourceKey<? extends Registry<T>>) (ResourceKey<?>) key;
    }

    // Throws until the entry has been registered, as Forge does.
    @Override
    public T get() {
        T v = value;
        if (v == null) throw new NullPointerException("Registry Object not present: " + name);
        return v;
    }

    public ResourceLocation getId() {
        return name;
    }

    // Called by DeferredRegister once the value is in its registry.
    void updateReference(T registered) {
        value = registered;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
