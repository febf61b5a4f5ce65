// Stand-in for Minecraft's Equipable: an item worn in an equipment slot, for running the mod without the game.
package net.minecraft.world.item;

public interface Equipable {
}
