// Stand-in for Forge's IForgeRegistry: a view of one game registry by its key, for running the mod without the game.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    // null when absent
    V getValue(ResourceLocation key);

    Collection<V> getValues();
}
