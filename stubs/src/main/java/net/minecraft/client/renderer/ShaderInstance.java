// Stand-in for Minecraft's ShaderInstance: a named core shader with its vertex format and the uniforms set on it; nothing is compiled.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name.toString();
        this.format = format;
    }

    // for the built-in shaders
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    // uniform by name; made on first use
    public Uniform m_173356_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    @Override
    public void close() {
        uniforms.clear();
    }
}
