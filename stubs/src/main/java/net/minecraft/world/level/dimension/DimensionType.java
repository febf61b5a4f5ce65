// Stand-in for Minecraft's DimensionType: the sky, ceiling and build range of a kind of dimension, for running the mod without the game.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_, boolean f_63856_, int minY, int height) {
    // Sky, no ceiling, y -64 to 319.
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384);
}
