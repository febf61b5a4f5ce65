// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (entities or not, its processors), for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

public class StructurePlaceSettings {
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean ignoreEntities;
    private boolean knownShape;

    public StructurePlaceSettings m_74392_(boolean ignore) {
        this.ignoreEntities = ignore;
        return this;
    }

    public StructurePlaceSettings m_163782_(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    public StructurePlaceSettings m_74383_(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public List<StructureProcessor> processors() { return processors; }
}
