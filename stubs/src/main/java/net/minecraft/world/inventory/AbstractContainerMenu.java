// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's slots, for running the mod without the game.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
