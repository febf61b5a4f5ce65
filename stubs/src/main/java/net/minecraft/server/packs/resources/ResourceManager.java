// Stand-in for Minecraft's ResourceManager: resources of the loaded packs, the top pack winning, for running the mod without the game.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager extends ResourceProvider {
    // getNamespaces
    Set<String> m_7187_();

    // getResourceStack: every pack's copy, bottom first
    List<Resource> m_213829_(ResourceLocation location);

    // listResources: the top copy of each file under path whose id passes the filter
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    // listPacks
    Stream<PackResources> m_7536_();
}
