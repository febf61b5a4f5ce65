// Stand-in for Minecraft's BlockAndTintGetter: block reads plus light and tint, for running the mod without the game.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
