// Stand-in for Minecraft's StructureProcessor: a filter each template block passes through while a template is placed, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    // The block to place instead of placed, or null to leave the spot alone.
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos origin, BlockPos pivot,
            StructureTemplate.StructureBlockInfo source, StructureTemplate.StructureBlockInfo placed,
            StructurePlaceSettings settings) {
        return placed;
    }

    protected abstract StructureProcessorType<?> m_6953_();
}
