// Stand-in for Minecraft's UseOnContext: an item used on a block, for running the mod without the game.
package net.minecraft.world.item.context;

public class UseOnContext {
}
