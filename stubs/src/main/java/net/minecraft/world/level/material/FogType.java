// Stand-in for Minecraft's FogType: what the camera is inside, for running the mod without the game.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
