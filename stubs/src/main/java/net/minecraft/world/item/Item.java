// Stand-in for Minecraft's Item: one kind of item, with its properties, for running the mod without the game.
package net.minecraft.world.item;

public class Item {
}
