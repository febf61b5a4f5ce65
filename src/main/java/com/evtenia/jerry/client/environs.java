/*
 * Drives a full-screen lighting pass that centres on one performer. prepare picks the performer of
 * kind 1 with the smallest m_20280_ to the local player, falling back to the last one lit while it
 * stays in the current level. It then builds the post chain and its helper targets at the scene
 * size and updates the room, shadow and silhouette data. bindBody, captureBody and finishBody let
 * that performer's own body rendering read the same light and feed the silhouette. render uploads
 * camera-relative uniforms, runs the chain and clears the preparation. All state is static and
 * shared, so prepare must come before the body hooks and render.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.inspection;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class environs {
    private static PostChain chain;
    private static PostPass light;
    private static spotlight room;
    private static shadows shadows;
    private static silhouette silhouette;
    private static RenderTarget sceneDepth;
    /**
     * Last performer lit; used as the fallback when no performer of kind 1 is found, as long as it
     * is still in the current level.
     */
    private static performer fadingCat;
    /**
     * Set by prepare and cleared after every render; the body hooks act only for this exact
     * instance, compared by identity.
     */
    private static performer preparedCat;
    private static float preparedPartial;
    /**
     * Scene size the chain was built for; any change makes prepare rebuild the chain and every
     * helper.
     */
    private static int width;
    private static int height;
    private static float bodyWarmth;
    private static float bodyStrength;

    /**
     * Writes zeros for Warmth, Caged and LocalLight and binds the TextureAtlas constant to unit 5
     * unless a prepared performer is in the current level, shadows exist and bodyStrength is above
     * zero.
     */
    static void bindBody(ShaderInstance shader) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean ready = shadows != null && preparedCat != null && minecraft.f_91073_ != null
            && preparedCat.m_9236_() == minecraft.f_91073_ && bodyStrength > 0f;
        shader.m_173356_("Warmth").m_5985_(ready ? bodyWarmth : 0f);
        shader.m_173356_("Caged").m_5985_(ready && shadows.caged ? 1f : 0f);
        if (ready) {
            // LocalLight goes to the shader relative to the camera, with bodyStrength as its
            // fourth component.
            Vec3 local = shadows.localLight.m_82546_(minecraft.f_91063_.m_109153_().m_90583_());
            shader.m_173356_("LocalLight")
                .m_5805_((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_, bodyStrength);
            RenderSystem.setShaderTexture(5, shadows.localTarget.m_83980_());
        } else {
            shader.m_173356_("LocalLight").m_5805_(0f, 0f, 0f, 0f);
            RenderSystem.setShaderTexture(5, TextureAtlas.f_118259_);
        }
    }

    /**
     * Only the prepared performer's consumer is wrapped, and only when a silhouette exists; every
     * other actor gets its consumer back unchanged.
     */
    static VertexConsumer captureBody(performer actor, VertexConsumer body, ResourceLocation texture) {
        return actor == preparedCat && silhouette != null ? silhouette.capture(body, texture) : body;
    }

    /**
     * Uses the same identity test as captureBody, so it draws only what that call collected.
     */
    static void finishBody(performer actor) {
        if (actor == preparedCat && silhouette != null) {
            silhouette.draw();
        }
    }

    /**
     * Each resource is released before its field is nulled, so the next prepare sees chain as null
     * and rebuilds everything.
     */
    static void close() {
        if (chain != null) chain.close();
        if (room != null) room.close();
        if (shadows != null) shadows.close();
        if (silhouette != null) silhouette.close();
        if (sceneDepth != null) sceneDepth.m_83930_();
        chain = null;
        light = null;
        room = null;
        shadows = null;
        silhouette = null;
        sceneDepth = null;
        fadingCat = null;
        clearPreparation();
    }

    /**
     * Works like close but keeps fadingCat, so the next prepare can still fall back to the
     * performer lit before.
     */
    static void reload() {
        performer source = fadingCat;
        close();
        fadingCat = source;
    }

    static void clearPreparation() {
        preparedCat = null;
        bodyWarmth = 0f;
        bodyStrength = 0f;
    }

    /**
     * Returns early with no level or player, or when no performer is found, and leaves preparedCat
     * as it was.
     */
    static void prepare(RenderLevelStageEvent event, float warmth, float strength) throws IOException {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        performer cat = null;
        // The comparison is strict, so on a tie the performer met first in the loop is kept.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof performer catEntity && catEntity.kind() == performer.MUTANT_CAT && (cat == null
                    || catEntity.m_20280_(minecraft.f_91074_) < cat.m_20280_(minecraft.f_91074_))) cat = catEntity;
        }
        if (cat == null && fadingCat != null && fadingCat.m_9236_() == minecraft.f_91073_) cat = fadingCat;
        if (cat == null) return;

        RenderTarget scene = minecraft.m_91385_();
        // close runs first so the old chain and targets are released before new ones replace them.
        if (chain == null || width != scene.f_83915_ || height != scene.f_83916_) {
            close();
            chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), scene,
                jerry.id("shaders/post/cat_environment.json"));
            // The light pass reads the main scene and writes into the chain's "scene" target;
            // scene_copy then copies that target back into the main one.
            light = chain.m_110042_("jerry:cat_environment", scene, chain.m_110036_("scene"));
            light.m_110069_("DepthSampler", scene::m_83980_, scene.f_83915_, scene.f_83916_);
            room = new spotlight();
            shadows = new shadows();
            silhouette = new silhouette(scene.f_83915_, scene.f_83916_);
            light.m_110069_("ActorSampler", silhouette.target::m_83980_, scene.f_83915_, scene.f_83916_);
            // These sizes are passed as the sampler sizes for the room textures (33 by 825), the
            // shadow target (1024 square) and the local shadow target (3072 by 512).
            light.m_110069_("RoomSampler", room.texture::m_117963_, 33, 825);
            light.m_110069_("PreviousRoomSampler", room.previousTexture::m_117963_, 33, 825);
            light.m_110069_("ShadowSampler", shadows.target::m_83980_, 1024, 1024);
            light.m_110069_("LocalShadowSampler", shadows.localTarget::m_83980_, 3072, 512);
            chain.m_110042_("jerry:scene_copy", chain.m_110036_("scene"), scene);
            width = scene.f_83915_;
            height = scene.f_83916_;
            chain.m_110025_(width, height);
        }
        fadingCat = cat;
        // The room gets the performer's position at partial 0 and at partial 1, along with the
        // current cat warmth.
        room.update(minecraft.f_91073_, cat.m_20318_(0f), cat.m_20318_(1f), effects.catWarmth());
        shadows.update(minecraft.f_91073_, room, event.getPartialTick());
        // The preparation fields are set last, so if an update above throws, preparedCat keeps its
        // earlier value.
        silhouette.clear();
        preparedCat = cat;
        preparedPartial = event.getPartialTick();
        bodyWarmth = warmth;
        bodyStrength = strength;
    }

    /**
     * Does nothing unless prepare left a performer in the current level and the chain exists.
     */
    static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        performer cat = preparedCat;
        if (cat == null || cat.m_9236_() != minecraft.f_91073_ || chain == null) return;
        RenderTarget scene = minecraft.m_91385_();
        // Local copies let strength be scaled for daylight without changing the shared value that
        // bindBody reads.
        float warmth = bodyWarmth;
        float strength = bodyStrength;
        EffectInstance effect = light.m_110074_();
        // The matrices are copied first because invert works in place and would otherwise change
        // the event's projection matrix.
        effect.m_108960_("InverseProjection").m_5679_(new Matrix4f(event.getProjectionMatrix()).invert());
        effect.m_108960_("InverseView").m_5679_(new Matrix4f().set(RenderSystem.getInverseViewRotationMatrix()));
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // The partial tick is clamped to 0..1 before it is used as the blend factor.
        effect.m_108960_("LightBlend").m_5985_(Mth.m_14036_(preparedPartial, 0f, 1f));
        effect.m_108960_("ShadowTransform").m_5679_(shadows.fromCamera(camera));
        effect.m_108960_("Caged").m_5985_(shadows.caged ? 1f : 0f);
        Vec3 localLight = shadows.localLight.m_82546_(camera);
        effect.m_108960_("LocalLightPosition")
            .m_5889_((float) localLight.f_82479_, (float) localLight.f_82480_, (float) localLight.f_82481_);
        // Room origin is sent as the block centre relative to the camera; for example, an origin x
        // of 10 with a camera x of 8.2 gives 10 + 0.5 - 8.2 = 2.3.
        effect.m_108960_("RoomOrigin").m_5889_((float) (room.origin.m_123341_() + .5D - camera.f_82479_),
            (float) (room.origin.m_123342_() + .5D - camera.f_82480_),
            (float) (room.origin.m_123343_() + .5D - camera.f_82481_));
        Vec3 catPosition = cat.m_20318_(preparedPartial).m_82546_(camera);
        effect.m_108960_("CatPosition")
            .m_5889_((float) catPosition.f_82479_, (float) catPosition.f_82480_, (float) catPosition.f_82481_);
        // CaptivePosition carries w = 1 when a captive is found and is all zeros otherwise; during
        // "inspect", the first companion in scenePose 8 among cat.m_20197_() is used, raised by
        // 0.45.
        companion formerCaptive = null;
        if (cat.clip().equals("inspect")) {
            for (Entity passenger : cat.m_20197_()) {
                if (passenger instanceof companion dog && dog.scenePose() == climax.CAPTIVE) {
                    formerCaptive = dog;
                    break;
                }
            }
        }
        cradling captive = formerCaptive == null ? null : cradling.forEntity(formerCaptive, preparedPartial);
        if (captive != null) {
            Vec3 actor = captive.position().m_82546_(camera).m_82520_(0.0D, .45D, 0.0D);
            effect.m_108960_("CaptivePosition").m_5805_((float) actor.f_82479_, (float) actor.f_82480_,
                (float) actor.f_82481_, 1f);
        } else {
            // During "release", the first impostor companion is used that passes m_6084_, is in
            // pose 9, has a non-negative release age, names this performer through m_19879_ and
            // has m_20280_ of at most 144.
            companion released = null;
            if (cat.clip().equals("release")) {
                for (Entity entity : minecraft.f_91073_.m_104735_()) {
                    if (entity instanceof companion dog && dog.isImpostor() && dog.m_6084_()
                        && dog.scenePose() == inspection.RELEASING && dog.catReleaseAge() >= 0
                        && dog.catReleaseActor() == cat.m_19879_() && dog.m_20280_(cat) <= 144D) {
                        released = dog;
                        break;
                    }
                }
            }
            if (released == null) {
                effect.m_108960_("CaptivePosition").m_5805_(0f, 0f, 0f, 0f);
            } else {
                cradling attached = cradling.forEntity(released, preparedPartial);
                // The cradling position is used when one exists, otherwise the companion's own
                // position, and either one is raised by 0.635.
                Vec3 actor = (attached == null ? released.m_20318_(preparedPartial) : attached.position())
                    .m_82546_(camera).m_82520_(0D, .635D, 0D);
                effect.m_108960_("CaptivePosition").m_5805_((float) actor.f_82479_, (float) actor.f_82480_,
                    (float) actor.f_82481_, 1f);
            }
        }
        effect.m_108960_("Warmth").m_5985_(warmth);
        // Weaken the light when the cat stands under open daylight
        if (minecraft.f_91073_.m_45527_(cat.m_20183_())) {
            // daylight is the sky light minus m_7445_, divided by 15 and clamped to 0..1; the loss
            // is quadratic, so daylight 0.5 keeps 1 - 0.7 * 0.25 = 0.825 of the strength.
            float daylight = Mth.m_14036_((minecraft.f_91073_.m_45517_(LightLayer.SKY, cat.m_20183_())
                - minecraft.f_91073_.m_7445_()) / 15f, 0f, 1f);
            strength *= 1f - .7f * daylight * daylight;
        }
        effect.m_108960_("Strength").m_5985_(strength);
        // Created once at the built size; close nulls it, so a rebuild after a resize creates a
        // new one.
        if (sceneDepth == null) {
            sceneDepth = new TextureTarget(width, height, true, Minecraft.f_91002_);
        }
        // Keep the scene depth so it can be restored after the post chain runs
        sceneDepth.m_83945_(scene);
        // The finally block puts the saved depth back into the scene, rebinds it and clears the
        // preparation even if the chain throws, so the next frame never reuses this frame's
        // performer.
        try {
            chain.m_110023_(event.getPartialTick());
        } finally {
            scene.m_83945_(sceneDepth);
            scene.m_83947_(false);
            clearPreparation();
        }
    }

    // Snapshots the GL state on creation and restores it on close
    static final class PreparationState implements AutoCloseable {
        /**
         * The field initialisers query GL in declaration order during construction, so an instance
         * can only be created while a GL context is current.
         */
        private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int activeBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        private final ShaderInstance shader = RenderSystem.getShader();
        private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean writing = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        private final int[] viewport = new int[4];
        private final float[] clearColor = new float[4];
        /**
         * Each pixel-store parameter here pairs with the value at the same index in unpackValues.
         */
        private final int[] unpack = {GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH,
            GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SKIP_ROWS};
        private final int[] unpackValues = new int[unpack.length];
        private final int textureZero;

        /**
         * Reading the unit 0 binding switches the active unit, then switches back to the saved
         * unit, so construction leaves the active texture as it found it.
         */
        PreparationState() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
            for (int i = 0; i < unpack.length; i++) unpackValues[i] = GL11.glGetInteger(unpack[i]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            textureZero = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            RenderSystem.activeTexture(activeTexture);
        }

        @Override
        public void close() {
            // Unit 0 is rebound first and the saved active unit last, so later texture binds land
            // on the unit that was active when the state was captured.
            RenderSystem.setShader(() -> shader);
            ProgramManager.m_85578_(program);
            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(textureZero);
            RenderSystem.activeTexture(activeTexture);
            RenderSystem.bindTexture(activeBinding);
            for (int i = 0; i < unpack.length; i++) GlStateManager._pixelStore(unpack[i], unpackValues[i]);
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(writing);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.clearDepth(clearDepth);
            // Framebuffers and viewport are restored after the depth, blend and clear state,
            // matching what was read at construction.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            BufferUploader.m_231208_();
        }
    }
}
