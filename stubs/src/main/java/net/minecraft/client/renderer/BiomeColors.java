// Stand-in for Minecraft's BiomeColors: the water tint at a position; the flat world has one biome whose water keeps the default tint (mixin target).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    // the default water colour of the single flat-world biome
    private static final int DEFAULT_WATER = 0x3F76E4;

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER;
    }
}
