// Stand-in for Minecraft's SpawnGroupData: data shared by a spawned group, for running the mod without the game.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
