// Stand-in for Minecraft's Container: numbered item slots, for running the mod without the game.
package net.minecraft.world;

public interface Container {
}
