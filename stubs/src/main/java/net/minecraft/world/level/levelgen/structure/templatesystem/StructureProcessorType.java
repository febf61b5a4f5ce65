// Stand-in for Minecraft's StructureProcessorType: a kind of structure processor, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public interface StructureProcessorType<P extends StructureProcessor> {
}
