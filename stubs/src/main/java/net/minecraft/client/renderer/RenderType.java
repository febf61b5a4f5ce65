// Stand-in for Minecraft's RenderType: a named render state with a vertex format and mode; the built-in types are cached per texture so the same type is the same object. Nothing is drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final RenderType CUTOUT = plain("cutout");
    private static final RenderType TRANSLUCENT = plain("translucent");

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    // builds a type from its composite state
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * These block layers carry no shards, so applying them changes nothing. Minecraft's cutout and
     * translucent layers set a shader, the block atlas texture and the lightmap, and its
     * translucent layer is sorted on upload, which this one is not.
     */
    private static RenderType plain(String name) {
        return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 2097152, true, false,
                CompositeState.m_110628_().m_110691_(false));
    }

    /**
     * Each entity type made here holds only its texture shard and is never sorted on upload.
     * Minecraft's entity types also set a shader and, per type, transparency, culling, lightmap or
     * overlay, and it sorts entity_translucent on upload.
     */
    private static RenderType textured(String name, ResourceLocation texture, boolean outline) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> m_173215_(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_()
                        .m_173290_(new TextureStateShard(texture, false, false)).m_110691_(outline)));
    }

    // block layers
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    // entity types by texture
    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("entity_cutout", texture, true);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, true);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture, true);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture, false);
    }

    public static RenderType m_110491_(ResourceLocation texture) {
        return textured("outline", texture, false);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    // whether this type draws an outline
    public boolean m_5492_() {
        return name.equals("outline");
    }

    // A type made from a composite state: applying it applies each shard in order.
    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                  boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    // The shards a composite type applies, and whether it outlines.
    public static final class CompositeState {
        final List<RenderStateShard> shards;
        final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return shards + (outline ? " outline" : "");
        }
    }

    public static final class CompositeStateBuilder {
        private final List<RenderStateShard> shards = new ArrayList<>();

        private CompositeStateBuilder add(RenderStateShard shard) {
            shards.removeIf(old -> old.getClass() == shard.getClass());
            shards.add(shard);
            return this;
        }

        public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
            return add(shader);
        }

        public CompositeStateBuilder m_173290_(TextureStateShard texture) {
            return add(texture);
        }

        public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) {
            return add(transparency);
        }

        public CompositeStateBuilder m_110661_(CullStateShard cull) {
            return add(cull);
        }

        public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) {
            return add(lightmap);
        }

        public CompositeStateBuilder m_110677_(OverlayStateShard overlay) {
            return add(overlay);
        }

        // finish; true when the type also draws an outline
        public CompositeState m_110691_(boolean outline) {
            return new CompositeState(shards, outline);
        }
    }
}
