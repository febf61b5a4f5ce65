// Stand-in for Minecraft's PathPackResources: a pack read from a folder (or a jar's file system), for running the mod without the game.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(String name, Path root, boolean builtin) {
        super(name, builtin);
        this.root = root;
    }

    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        Path file = root;
        for (String part : path) file = file.resolve(part);
        return open(file);
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        // Unlike the game, which splits the path into segments and rejects bad ones such as "..",
        // this stub resolves the path straight onto the pack folder.
        return open(root.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_()));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.m_10305_()).resolve(namespace);
        Path start = path.isEmpty() ? base : base.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = base.relativize(file).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + relative);
                if (id != null) output.accept(id, () -> Files.newInputStream(file));
            });
        } catch (IOException ignored) {
            // an unreadable folder lists nothing
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path folder = root.resolve(type.m_10305_());
        if (!Files.isDirectory(folder)) return namespaces;
        try (Stream<Path> entries = Files.list(folder)) {
            entries.filter(Files::isDirectory).forEach(dir -> {
                String name = dir.getFileName().toString().replace("/", "");
                // A folder with an invalid namespace is skipped silently here, while the game
                // skips it and also logs a warning.
                if (ResourceLocation.validNamespace(name)) namespaces.add(name);
            });
        } catch (IOException ignored) {
            // an unreadable folder has no namespaces
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
