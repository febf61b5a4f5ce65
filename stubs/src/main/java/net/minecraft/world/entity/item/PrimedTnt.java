// Stand-in for Minecraft's PrimedTnt: lit TNT, for running the mod without the game.
package net.minecraft.world.entity.item;

public class PrimedTnt {
}
