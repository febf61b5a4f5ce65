// Stand-in for Minecraft's BlockGetter: read access to block states and block entities, for running the mod without the game.
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
