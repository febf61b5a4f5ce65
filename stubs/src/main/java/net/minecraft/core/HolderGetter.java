// Stand-in for Minecraft's HolderGetter: looks registered values up by key, for running the mod without the game.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    // get
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
}
