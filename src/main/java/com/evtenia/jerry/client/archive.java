/*
 * Serves the mod's client resources as a pack whose contents come from a name catalog read once in
 * the constructor. Each lookup checks only that catalog and leaves the reading of bytes to a
 * supplier that calls ProtectedResources.resource when it is invoked. Only the jerry namespace of
 * client resources is exposed, and the pack metadata is generated here rather than read.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.internal.ProtectedResources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public final class archive extends AbstractPackResources {
    private final Set<String> names;

    public archive(String id) {
        super(id, true);
        try {
            // A failed catalog read aborts construction, so every instance holds a full name set.
            names = ProtectedResources.catalog();
        } catch (IOException error) {
            throw new IllegalStateException("Unable to read Jerry resources", error);
        }
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        // pack.mcmeta is the only root file; any other root path returns null.
        if (path.length == 1 && path[0].equals("pack.mcmeta")) {
            return () -> new ByteArrayInputStream(
                    "{\"pack\":{\"pack_format\":15,\"description\":\"Jerry\"}}"
                            .getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES
                || !location.m_135827_().equals("jerry")
                || !names.contains(location.m_135815_())) {
            return null;
        }
        return () -> {
            try {
                return ProtectedResources.resource(location.m_135815_());
            } catch (Throwable error) {
                throw rethrow(error);
            }
        };
    }

    @Override
    public void m_8031_(
            PackType type,
            String namespace,
            String path,
            PackResources.ResourceOutput output
    ) {
        if (type != PackType.CLIENT_RESOURCES || !namespace.equals("jerry")) return;
        // A trailing slash is added so "textures" matches "textures/x" but not "texturesx"; an
        // empty path matches every name.
        String prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        for (String name : names) {
            if (name.startsWith(prefix)) {
                output.accept(
                        new ResourceLocation("jerry", name),
                        () -> {
                            try {
                                // Each supplier opens the resource only when the caller asks for
                                // it, and any failure, checked or not, passes out unchanged
                                // through rethrow.
                                return ProtectedResources.resource(name);
                            } catch (Throwable error) {
                                throw rethrow(error);
                            }
                        }
                );
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        return type == PackType.CLIENT_RESOURCES
                ? Set.of("jerry")
                : Set.of();
    }

    @Override
    public void close() {}

    // Rethrows any failure unchanged, including checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic return type lets callers write throw rethrow(error), which satisfies the
        // compiler even though this method never returns normally.
        throw (T) thrown;
    }
}
