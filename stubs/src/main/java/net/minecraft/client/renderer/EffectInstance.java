// Stand-in for Minecraft's EffectInstance: a named post-processing program holding the uniforms and samplers set on it; nothing is compiled.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import com.mojang.blaze3d.shaders.Uniform;

public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, IntSupplier> samplers = new LinkedHashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    // uniform by name, made on first use
    public Uniform m_108952_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    // same, for callers that never want null
    public Uniform m_108960_(String uniform) {
        return m_108952_(uniform);
    }

    // set a sampler's texture id source
    public void setSampler(String sampler, IntSupplier texture) {
        samplers.put(sampler, texture);
    }

    @Override
    public void close() {
        uniforms.clear();
        samplers.clear();
    }
}
