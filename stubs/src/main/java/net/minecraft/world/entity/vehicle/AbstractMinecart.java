// Stand-in for Minecraft's AbstractMinecart: a rideable cart, for running the mod without the game.
package net.minecraft.world.entity.vehicle;

public abstract class AbstractMinecart {
}
