// Stand-in for Minecraft's Marker: an invisible entity that only holds a place, for running the mod without the game.
package net.minecraft.world.entity;

public class Marker {
}
