// Stand-in for Minecraft's ClipContext: the settings of a ray cast through blocks, for running the mod without the game.
package net.minecraft.world.level;

public class ClipContext {
}
