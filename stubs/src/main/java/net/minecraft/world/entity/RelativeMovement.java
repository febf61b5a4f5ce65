// Stand-in for Minecraft's RelativeMovement: which coordinates of a teleport are relative to where the entity is, for running the mod without the game.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;
}
