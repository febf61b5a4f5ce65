// Stand-in for Minecraft's Projectile: a thrown or shot entity with an owner, for running the mod without the game.
package net.minecraft.world.entity.projectile;

public abstract class Projectile {
}
