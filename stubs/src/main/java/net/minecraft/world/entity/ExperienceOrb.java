// Stand-in for Minecraft's ExperienceOrb, for running the mod without the game.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
