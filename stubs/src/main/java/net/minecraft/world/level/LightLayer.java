// Stand-in for Minecraft's LightLayer: the sky and block light layers, for running the mod without the game.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
