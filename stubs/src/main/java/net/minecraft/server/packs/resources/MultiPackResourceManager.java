// Stand-in for Minecraft's MultiPackResourceManager: a ResourceManager over a list of packs of one type, later packs on top, for running the mod without the game.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> stream = pack.m_214146_(type, location);
            if (stream != null) return Optional.of(new Resource(pack, stream));
        }
        return Optional.empty();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
