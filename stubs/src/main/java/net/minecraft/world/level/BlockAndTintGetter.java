// Stand-in for Minecraft's BlockAndTintGetter: block reads plus light levels, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    // Light of one layer at a position, 0 to 15.
    int m_45517_(LightLayer layer, BlockPos pos);
}
