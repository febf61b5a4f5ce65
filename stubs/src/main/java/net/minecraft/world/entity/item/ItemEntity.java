// Stand-in for Minecraft's ItemEntity: an item stack lying in the world, for running the mod without the game.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
