// Stand-in for Minecraft's StructureProcessor: a filter applied to template blocks while placing, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public abstract class StructureProcessor {
}
