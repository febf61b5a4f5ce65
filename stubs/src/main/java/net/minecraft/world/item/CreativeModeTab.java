// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab, known here only by its key, for running the mod without the game.
package net.minecraft.world.item;

public class CreativeModeTab {
}
