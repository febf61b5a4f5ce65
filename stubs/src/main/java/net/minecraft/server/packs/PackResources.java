// Stand-in for Minecraft's PackResources: one pack's files by type and id, for running the mod without the game.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    // getRootResource: a file beside the assets/data folders, or null
    IoSupplier<InputStream> m_8017_(String... path);

    // getResource: or null
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    // listResources: every file of namespace under path
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    // getNamespaces
    Set<String> m_5698_(PackType type);

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
