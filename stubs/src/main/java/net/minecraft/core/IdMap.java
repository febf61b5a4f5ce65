// Stand-in for Minecraft's IdMap: a two-way map between values and small int ids, for running the mod without the game.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;
}
