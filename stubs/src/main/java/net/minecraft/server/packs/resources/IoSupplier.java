// Stand-in for Minecraft's IoSupplier: opens something that may fail with an IOException, for running the mod without the game.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
