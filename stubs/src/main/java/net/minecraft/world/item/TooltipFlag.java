// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are shown, for running the mod without the game.
package net.minecraft.world.item;

public interface TooltipFlag {
}
