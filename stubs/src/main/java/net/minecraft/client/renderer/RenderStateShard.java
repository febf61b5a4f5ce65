// Stand-in for Minecraft's RenderStateShard: a named piece of render state with setup and clear actions; the built-in shards are plain named objects.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setup;
    private final Runnable clear;

    // built-in shards that subclasses read
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    /**
     * Applying the cull, lightmap and overlay shards changes nothing in this stub; in Minecraft
     * they disable culling, turn on the light layer and set up the overlay colour.
     */
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final ShaderStateShard f_173114_ = new ShaderStateShard(() -> null);

    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.name = name;
        this.setup = setup;
        this.clear = clear;
    }

    // apply
    public void setupRenderState() {
        setup.run();
    }

    // undo
    public void clearRenderState() {
        clear.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) {
            super(name, setup, clear);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {}, () -> {}, cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", () -> {}, () -> {}, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", () -> {}, () -> {}, overlay);
        }
    }

    // The shader is looked up from the supplier each time the state is applied.
    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
        }
    }

    // Applying it sets texture slot 0.
    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap reach only toString here; Minecraft's setup also sets the texture's
            // filter from them before binding it.
            super("texture", () -> RenderSystem.setShaderTexture(0, texture), () -> {});
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }
}
