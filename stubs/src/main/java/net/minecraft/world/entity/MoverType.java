// Stand-in for Minecraft's MoverType, for running the mod without the game.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}
