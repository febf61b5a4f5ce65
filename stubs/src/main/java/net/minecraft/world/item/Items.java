// Stand-in for Minecraft's Items: the vanilla items, for running the mod without the game.
package net.minecraft.world.item;

public final class Items {
}
