// Stand-in for Minecraft's Enemy: marks hostile mobs, for running the mod without the game.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
