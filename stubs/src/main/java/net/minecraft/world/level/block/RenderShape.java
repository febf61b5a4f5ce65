// Stand-in for Minecraft's RenderShape: how a block is drawn, for running the mod without the game.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
