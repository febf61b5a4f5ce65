// Stand-in for Minecraft's HolderGetter: looks registered values up by key, for running the mod without the game.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    // get
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);

    // getOrThrow
    default Holder.Reference<T> m_255043_(ResourceKey<T> key) {
        return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
}
