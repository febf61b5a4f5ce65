// Stand-in for Minecraft's StructureTemplate: a saved block structure, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
