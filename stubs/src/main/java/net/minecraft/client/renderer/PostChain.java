// Stand-in for Minecraft's PostChain: named temporary targets and an ordered list of passes over a main target; processing runs each pass, which draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private final Map<String, RenderTarget> targets = new LinkedHashMap<>();
    private final List<PostPass> passes = new ArrayList<>();
    private int width;
    private int height;
    private float time;
    private float lastStamp;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screen, ResourceLocation name)
            throws IOException {
        this.screenTarget = screen;
        this.name = name.toString();
        this.width = screen.f_83915_;
        this.height = screen.f_83916_;
    }

    // a named temporary target the size of the screen, made on first use
    public RenderTarget m_110036_(String target) {
        return targets.computeIfAbsent(target, key -> new TextureTarget(width, height, true, false));
    }

    // add a pass running the named effect
    public PostPass m_110042_(String effect, RenderTarget input, RenderTarget output) throws IOException {
        PostPass pass = new PostPass(effect, input, output);
        passes.add(pass);
        return pass;
    }

    // resize every temporary target
    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
        for (RenderTarget target : targets.values()) target.resize(width, height, false);
    }

    // run every pass in order; the time advances by the frame's partial tick as the game's does
    public void m_110023_(float partial) {
        if (partial < lastStamp) time += 1f - lastStamp + partial;
        else time += partial - lastStamp;
        lastStamp = partial;
        while (time > 20f) time -= 20f;
        for (PostPass pass : passes) pass.process(time / 20f);
    }

    @Override
    public void close() {
        targets.values().forEach(RenderTarget::m_83930_);
        passes.forEach(PostPass::close);
        passes.clear();
    }
}
