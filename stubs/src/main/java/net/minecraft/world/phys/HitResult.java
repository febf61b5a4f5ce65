// Stand-in for Minecraft's HitResult: where a ray cast ended, for running the mod without the game.
package net.minecraft.world.phys;

public abstract class HitResult {
}
