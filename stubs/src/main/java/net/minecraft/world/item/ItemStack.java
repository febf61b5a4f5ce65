// Stand-in for Minecraft's ItemStack: an item, a count and a tag, for running the mod without the game.
package net.minecraft.world.item;

public final class ItemStack {
}
