// Stand-in for Minecraft's StructureTemplateManager: structure templates by id, read once from data/<namespace>/structures/<path>.nbt on the class path, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> loaded = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return loaded.computeIfAbsent(id, StructureTemplateManager::read);
    }

    /**
     * Only the class path is searched here, whereas the game's manager also looks in the world's
     * generated structures folder and in data-pack resources.
     */
    private static Optional<StructureTemplate> read(ResourceLocation id) {
        String path = "/data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream input = StructureTemplateManager.class.getResourceAsStream(path)) {
            if (input == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.readCompressed(input));
            return Optional.of(template);
        } catch (IOException error) {
            return Optional.empty();
        }
    }
}
