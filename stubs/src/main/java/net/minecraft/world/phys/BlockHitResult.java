// Stand-in for Minecraft's BlockHitResult: a ray cast that ended on a block face, for running the mod without the game.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
