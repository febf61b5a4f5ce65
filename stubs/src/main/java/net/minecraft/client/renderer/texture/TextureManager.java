// Stand-in for Minecraft's TextureManager: textures by location in a map; registering, looking up and releasing them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public TextureManager() {
        textures.put(TextureAtlas.f_118259_, new TextureAtlas(TextureAtlas.f_118259_));
    }

    // register a texture under a location, closing one it replaces
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    // register a dynamic texture under "minecraft:dynamic/<prefix>_<n>"
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", prefix, n));
        m_118495_(location, texture);
        return location;
    }

    // the texture at a location; an unknown one becomes a missing texture with its own id
    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, key -> new Missing());
    }

    // release and close
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }

    @Override
    public void close() {
        textures.values().forEach(AbstractTexture::close);
        textures.clear();
    }

    private static final class Missing extends AbstractTexture {
    }
}
