// Stand-in for Forge's ForgeRegistry: an IForgeRegistry over the game registry of the same key, so values
// registered through either are seen by both.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    // The backing game registry.
    public Registry<V> registry() {
        return BuiltInRegistries.get(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry().m_7745_(id);
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> values = new ArrayList<>();
        for (V v : registry()) values.add(v);
        return values;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }
}
