// Stand-in for Minecraft's StructurePlaceSettings: how a structure template is placed, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
