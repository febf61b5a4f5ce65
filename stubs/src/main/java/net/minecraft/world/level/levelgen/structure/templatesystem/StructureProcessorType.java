// Stand-in for Minecraft's StructureProcessorType: a named kind of structure processor, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public interface StructureProcessorType<P extends StructureProcessor> {
    // Changes nothing.
    StructureProcessorType<StructureProcessor> f_74461_ = () -> "nop";

    String name();
}
