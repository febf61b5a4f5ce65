// Stand-in for Minecraft's FallingBlockEntity: a falling block, for running the mod without the game.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
