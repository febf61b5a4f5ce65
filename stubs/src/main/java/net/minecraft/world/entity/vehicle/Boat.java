// Stand-in for Minecraft's Boat: a rideable vehicle, for running the mod without the game.
package net.minecraft.world.entity.vehicle;

public class Boat {
}
