// Stand-in for Minecraft's PostPass: one step of a post chain, from an input target to an output target through a named effect, with its extra samplers.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class PostPass implements AutoCloseable {
    public final RenderTarget inTarget;
    public final RenderTarget outTarget;
    private final EffectInstance effect;
    private final List<String> auxNames = new ArrayList<>();
    private final List<IntSupplier> auxTextures = new ArrayList<>();
    private final List<int[]> auxSizes = new ArrayList<>();
    private int runs;

    public PostPass(String name, RenderTarget input, RenderTarget output) {
        this.effect = new EffectInstance(name);
        this.inTarget = input;
        this.outTarget = output;
    }

    // add an extra sampler of the given size
    public void m_110069_(String name, IntSupplier texture, int width, int height) {
        auxNames.add(name);
        auxTextures.add(texture);
        auxSizes.add(new int[] {width, height});
        effect.setSampler(name, texture);
    }

    public EffectInstance m_110074_() {
        return effect;
    }

    // run: binds the samplers and writes the output; nothing is drawn
    public void process(float time) {
        effect.setSampler("DiffuseSampler", inTarget::m_83980_);
        effect.m_108960_("Time").m_5985_(time);
        outTarget.m_83947_(false);
        runs++;
    }

    @Override
    public void close() {
        effect.close();
    }
}
