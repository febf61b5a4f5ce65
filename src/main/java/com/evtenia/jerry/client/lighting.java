/*
 * Defines the two render types used to draw the companion: a lit body that also binds face and eye
 * light textures, and a triangle hull. It also registers the shaders they need on the client mod
 * bus. Extending RenderType gives access to its protected state shards and its factory. The body's
 * shader shard reads a field that is filled only when shader registration runs, and binds textures
 * to slots 3 and 4 each time the shard is applied.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Render types for the lit body and the hull, and registration of their shaders. */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class lighting extends RenderType {
    /**
     * Filled by the registration callback; read each time the body's shader state is applied.
     */
    private static ShaderInstance shader;
    /**
     * Package-visible and filled by the registration callback for the shadow shader.
     */
    static ShaderInstance shadowShader;

    /**
     * Never called here; a subclass must declare a constructor that passes these values to
     * RenderType.
     */
    private lighting(String name, com.mojang.blaze3d.vertex.VertexFormat format,
            VertexFormat.Mode mode, int capacity, boolean crumble, boolean sort,
            Runnable setup, Runnable cleanup) {
        super(name, format, mode, capacity, crumble, sort, setup, cleanup);
    }

    /**
     * Body type per texture, built through Util.m_143827_: quads in the f_85812_ vertex format,
     * the same format the lighting shader is loaded with.
     */
    private static final Function<
            ResourceLocation, RenderType> BODY = Util.m_143827_(texture -> m_173215_("cat_lighting",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> {
                        // Both extra textures are rebound every time the shard is applied, and
                        // environs.bindBody runs before the shader is handed back.
                        RenderSystem.setShaderTexture(3,
                                assets.texture("effect/cat_face_light"));
                        RenderSystem.setShaderTexture(4,
                                assets.texture("effect/cat_eye_light"));
                        environs.bindBody(shader);
                        return shader;
                    }))
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(true)));

    /**
     * The hull uses triangles and a 2097152-sized buffer, the built-in f_173114_ shader shard, and
     * the extra f_110134_ shard that the body lacks.
     */
    private static final Function<
            ResourceLocation, RenderType> HULL = Util.m_143827_(texture -> m_173215_("jerry_hull",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 2097152, true, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173114_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(true)));

    /**
     * Returns the body type for the given texture, built by BODY.
     */
    public static RenderType body(ResourceLocation texture) {
        return BODY.apply(texture);
    }

    /**
     * Returns the hull type for the given texture, built by HULL.
     */
    public static RenderType hull(ResourceLocation texture) {
        return HULL.apply(texture);
    }

    /**
     * An IOException from building either ShaderInstance propagates out of the event handler. The
     * shadow shader is loaded with f_85818_ and the lighting shader with f_85812_.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                jerry.id("cat_shadow"), DefaultVertexFormat.f_85818_),
                shader -> shadowShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                jerry.id("cat_lighting"), DefaultVertexFormat.f_85812_), loaded -> {
            shader = loaded;
        });
    }
}
