/*
 * Renders two depth maps of the blocks and gibbet pieces around a room: one from a fixed sun with
 * an orthographic projection, and one from the room's moving light as six 90-degree perspective
 * faces packed into one wide target. update works out each frame what changed. It rebuilds the
 * terrain and fixture meshes through the shared static buffer, uploads them to two vertex buffers,
 * then calls draw to render only the maps that need refreshing. All mesh coordinates are relative
 * to anchor, so fromCamera and the local light position must subtract the same anchor. Vertex
 * alpha records whether a block fully blocks light.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evtenia.jerry.entity.gibbet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.Tags;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** A directional shadow map for a fixed sun and a six-face cube map for the room's local light. */
final class shadows implements AutoCloseable {
    static final int SIZE = 1024;
    /**
     * Each local face is 512 pixels square, so the six faces placed side by side make localTarget
     * 3072 by 512.
     */
    static final int FACE_SIZE = 512;
    /**
     * Near and far planes of the local perspective faces, in world units from the light.
     */
    static final float NEAR = 0.08f;
    static final float FAR = 24.0f;

    final TextureTarget target = new TextureTarget(SIZE, SIZE, true, Minecraft.f_91002_);
    // Cube-map faces are stored side by side horizontally.
    final TextureTarget localTarget = new TextureTarget(FACE_SIZE * 6, FACE_SIZE, true, Minecraft.f_91002_);
    /**
     * Built once, since the sun never moves; fromCamera copies it instead of changing it.
     */
    final Matrix4f projection = projection();
    /**
     * Origin subtracted from every mesh vertex; it moves only when the terrain revision changes.
     */
    Vec3 anchor = Vec3.f_82478_;
    /**
     * Light position of the last local draw, compared with equals to detect movement.
     */
    Vec3 localLight = Vec3.f_82478_;
    boolean caged;
    /**
     * Static, so every instance shares one buffer; buildTerrain and buildFixtures each begin and
     * finish it in turn and must never overlap.
     */
    private static final BufferBuilder buffer = new BufferBuilder(65536);
    private final VertexBuffer terrain = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
    private final VertexBuffer fixtures = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
    /**
     * These start values make the first update see terrain and fixtures as changed, unless
     * room.revision is itself -1.
     */
    private int revision = -1;
    private long fixtureStamp = Long.MIN_VALUE;
    /**
     * Vertex counts let drawGeometry skip a buffer that holds no geometry.
     */
    private int terrainVertices;
    private int fixtureVertices;
    /**
     * Counters bumped on each rebuild or map draw.
     */
    int terrainBuilds;
    int fixtureBuilds;
    int directionalDraws;
    int localDraws;

    /** @return the projection used for cube faces: 0 +X, 1 -X, 2 +Y, 3 -Y, 4 +Z, 5 -Z. */
    static Matrix4f localProjection(int face, Vector3f light) {
        // Face index picks the view direction; any index outside 0 to 5 throws.
        Vector3f direction = switch (face) {
            case 0 -> new Vector3f(1, 0, 0);
            case 1 -> new Vector3f(-1, 0, 0);
            case 2 -> new Vector3f(0, 1, 0);
            case 3 -> new Vector3f(0, -1, 0);
            case 4 -> new Vector3f(0, 0, 1);
            case 5 -> new Vector3f(0, 0, -1);
            default -> throw new IllegalArgumentException("Unknown light direction: " + face);
        };
        // The up vector must not be parallel to the view, so the +Y and -Y faces use +Z and -Z,
        // and the side faces use -Y.
        Vector3f up = face == 2 ? new Vector3f(0, 0, 1) : face == 3 ? new Vector3f(0, 0, -1) : new Vector3f(0, -1, 0);
        // 1.5707964 radians is 90 degrees, and with aspect 1 the six frusta tile the whole sphere
        // around the light.
        return new Matrix4f().perspective(1.5707964F, 1, NEAR, FAR).lookAt(light, new Vector3f(light).add(direction), up);
    }

    /** @return the orthographic projection for a fixed sun. */
    static Matrix4f projection() {
        // The normalised sun direction is scaled to 48 units. The 1 to 96 depth range then places
        // the origin in the middle, with 47 units of room on each side along the light axis.
        Vector3f sun = new Vector3f(0.65f, 1.0f, -0.45f).normalize().mul(48.0f);
        // The box spans 56 by 56 units across, centred on the origin.
        return new Matrix4f().ortho(-28.0f, 28.0f, -28.0f, 28.0f, 1.0f, 96.0f)
                .lookAt(sun.x, sun.y, sun.z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

    /** @return the light transform that maps the camera into this map's local coordinates. */
    Matrix4f fromCamera(Vec3 camera) {
        // Translating by the camera's offset from anchor lets camera-relative positions be fed in
        // and land in the anchor-relative space the meshes were built in.
        return new Matrix4f(projection).translate((float) (camera.f_82479_ - anchor.f_82479_),
                (float) (camera.f_82480_ - anchor.f_82480_), (float) (camera.f_82481_ - anchor.f_82481_));
    }

    /** Updates static terrain by block revision and room fixtures by their animation state. */
    void update(ClientLevel level, spotlight room, float partial) {
        List<gibbet> cages = new ArrayList<>();
        Vec3 nextLight = room.source(partial);
        // centre is the reference point for both cage distance tests below.
        Vec3 centre = nextLight.m_82520_(0.0, -3.0, 0.0);
        caged = false;
        long stamp = 0;
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof gibbet cage && cage.m_6084_()
                    && cage.m_20182_().m_82557_(centre) < 576) {
                cages.add(cage);
                // 6.25 is 2.5 squared; caged is set once any closed cage passes this tighter test.
                if (cage.closed() && cage.m_20182_().m_82546_(centre).m_165925_() < 6.25) {
                    caged = true;
                }
                // Hashes id, phase and position in a fixed order, so a cage appearing, vanishing,
                // moving or changing phase changes the stamp.
                stamp = stamp * 31 + cage.m_19879_();
                stamp = stamp * 31 + cage.phase();
                stamp = stamp * 31 + cage.m_20182_().hashCode();
                // In phases 1 and 3 the time is also mixed in, so the stamp differs every frame
                // and fixtures rebuild continuously while those phases last.
                if (cage.phase() == 1 || cage.phase() == 3) {
                    stamp = stamp * 31 + Float.floatToIntBits(cage.age() + partial);
                }
            }
        }
        // terrainChanged also counts as geometryChanged, because a new anchor shifts every fixture
        // vertex too.
        boolean terrainChanged = revision != room.revision;
        boolean geometryChanged = terrainChanged || stamp != fixtureStamp;
        boolean lightMoved = !nextLight.equals(localLight);
        // When nothing changed, both maps keep last frame's contents and no GL work is done.
        if (!geometryChanged && !lightMoved) return;
        if (terrainChanged) {
            // The anchor must be set before either build, since both subtract it; it is placed 16,
            // 12, 16 from room.origin, midway along the range buildTerrain walks.
            anchor = Vec3.m_82512_(room.origin.m_7918_(16, 12, 16));
            buildTerrain(level, room);
            terrainBuilds++;
        }
        if (geometryChanged) {
            buildFixtures(cages, partial);
            fixtureBuilds++;
        }
        // Assigned before draw, which reads localLight for the cube faces.
        localLight = nextLight;
        // The sun is fixed, so the directional map needs redrawing only for new geometry; the
        // local map also redraws when the light moves.
        draw(geometryChanged, geometryChanged || lightMoved);
        // Recorded last, so if a build throws, the old revision and stamp stay and the next update
        // retries.
        revision = room.revision;
        fixtureStamp = stamp;
    }

    private void buildTerrain(ClientLevel level, spotlight room) {
        Minecraft game = Minecraft.m_91087_();
        BlockRenderDispatcher dispatcher = game.m_91289_();
        // A fixed-seed random that is reseeded per block and per call, so model variants come out
        // the same on every rebuild.
        RandomSource random = RandomSource.m_216335_(0L);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        int vertices = 0;
        try {
            // Walks the box from room.origin to origin plus 32, 24, 32.
            for (BlockPos pos : BlockPos.m_121940_(room.origin, room.origin.m_7918_(32, 24, 32))) {
                if (!level.m_46805_(pos)) continue;
                BlockState state = level.m_8055_(pos);
                if (state.m_60799_() != RenderShape.MODEL) continue;
                // Clear glass casts no shadow.
                int lightBlock = state.m_60739_(level, pos);
                // A light block value of 0 together with the glass tags means clear glass, which
                // is dropped.
                if (lightBlock == 0 && (state.m_204336_(Tags.Blocks.GLASS) || state.m_204336_(Tags.Blocks.GLASS_PANES))) continue;
                BakedModel model = dispatcher.m_110910_(state);
                ModelData data = level.getModelDataManager().getAt(pos);
                // Falls back to ModelData.EMPTY when the manager has nothing stored for the
                // position.
                data = model.getModelData(level, pos, state, data == null ? ModelData.EMPTY : data);
                // The per-state offset is added to the block's position relative to anchor.
                Vec3 offset = state.m_60824_(level, pos)
                        .m_82520_(pos.m_123341_() - anchor.f_82479_, pos.m_123342_() - anchor.f_82480_,
                                pos.m_123343_() - anchor.f_82481_);
                // Reseeding with the position seed before each getQuads call gives every face the
                // same random sequence.
                long seed = state.m_60726_(pos);
                random.m_188584_(seed);
                for (RenderType layer : model.getRenderTypes(state, random, data)) {
                    // This layer is kept only for blocks that fully block light, which have a
                    // value of 15.
                    if (layer == RenderType.m_110466_() && lightBlock < 15) continue;
                    for (Direction face : Direction.values()) {
                        // Only faces that pass the Block check against the neighbour in that
                        // direction are added; quads with no face direction are always added
                        // below.
                        if (Block.m_152444_(state, level, pos, face, pos.m_121945_(face))) {
                            random.m_188584_(seed);
                            vertices += append(model.getQuads(state, face, random, data, layer), offset, lightBlock == 15);
                        }
                    }
                    random.m_188584_(seed);
                    vertices += append(model.getQuads(state, null, random, data, layer), offset, lightBlock == 15);
                }
            }
            // The count is stored before upload, so drawGeometry sees the size of the new mesh.
            terrainVertices = vertices;
            upload(terrain);
        } catch (RuntimeException error) {
            // Ends the shared buffer if it is still mid-build, so the next begin on it does not
            // fail, then rethrows.
            if (buffer.m_85732_()) buffer.m_85730_();
            throw error;
        }
    }

    private void buildFixtures(List<gibbet> cages, float partial) {
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        // A one-element array, because the lambda cannot assign a local variable.
        int[] count = {0};
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        RandomSource random = RandomSource.m_216335_(0L);
        try {
            // framework.pieces calls back once per piece, with its state, offset from the cage and
            // per-axis scale.
            for (gibbet cage : cages) framework.pieces(cage, partial, (state, x, y, z, sx, sy, sz) -> {
                Vec3 offset = cage.m_20182_().m_82546_(anchor).m_82520_(x, y, z);
                BakedModel model = dispatcher.m_110910_(state);
                // Opacity uses the cage's own level and block position, not the piece's.
                boolean opaque = state.m_60739_(cage.m_9236_(), cage.m_20183_()) == 15;
                for (Direction direction : Direction.values()) {
                    random.m_188584_(0L);
                    count[0] += append(model.m_213637_(state, direction, random), offset, opaque, sx, sy, sz);
                }
                random.m_188584_(0L);
                count[0] += append(model.m_213637_(state, null, random), offset, opaque, sx, sy, sz);
            });
            fixtureVertices = count[0];
            upload(fixtures);
        } catch (RuntimeException error) {
            if (buffer.m_85732_()) buffer.m_85730_();
            throw error;
        }
    }

    private void upload(VertexBuffer destination) {
        destination.m_85921_();
        try {
            // The buffer is unbound in finally, so a failed upload leaves no vertex buffer bound.
            destination.m_231221_(buffer.m_231175_());
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    private int append(List<BakedQuad> quads, Vec3 offset, boolean opaque) {
        return append(quads, offset, opaque, 1, 1, 1);
    }

    private int append(List<BakedQuad> quads, Vec3 offset, boolean opaque, float sx, float sy, float sz) {
        for (BakedQuad quad : quads) {
            int[] values = quad.m_111303_();
            // Each vertex takes values.length / 4 ints; ints 0 to 2 are read as position and ints
            // 4 and 5 as texture coordinates.
            int stride = values.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                int i = vertex * stride;
                // Scale is applied before offset, so pieces scale about their own origin; alpha
                // 255 marks fully light-blocking geometry and 0 marks the rest.
                buffer.m_5483_(Float.intBitsToFloat(values[i]) * sx + offset.f_82479_,
                        Float.intBitsToFloat(values[i + 1]) * sy + offset.f_82480_,
                        Float.intBitsToFloat(values[i + 2]) * sz + offset.f_82481_)
                        .m_6122_(255, 255, 255, opaque ? 255 : 0)
                        .m_7421_(Float.intBitsToFloat(values[i + 4]), Float.intBitsToFloat(values[i + 5]))
                        .m_5752_();
            }
        }
        // Always four vertices per quad; an empty list returns 0.
        return quads.size() * 4;
    }

    private void draw(boolean directional, boolean local) {
        Minecraft game = Minecraft.m_91087_();
        // Shader, texture, depth, blend, cull, depth mask and viewport are saved so the finally
        // block can restore them exactly.
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean writing = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableBlend();
            // Culling is off, so both sides of every quad write depth.
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> lighting.shadowShader);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
            if (directional) {
                // Each map is cleared before drawing, so geometry that has gone does not leave
                // stale depth.
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                drawGeometry(projection);
                directionalDraws++;
            }
            if (local) {
                localTarget.m_83954_(Minecraft.f_91002_);
                // Passed false here because each face sets its own viewport just below.
                localTarget.m_83947_(false);
                Vec3 source = localLight.m_82546_(anchor);
                Vector3f light = new Vector3f((float) source.f_82479_, (float) source.f_82480_, (float) source.f_82481_);
                for (int face = 0; face < 6; face++) {
                    // Face n fills columns n*512 onwards; face 3, for example, starts at x 1536.
                    RenderSystem.viewport(face * FACE_SIZE, 0, FACE_SIZE, FACE_SIZE);
                    drawGeometry(localProjection(face, light));
                }
                localDraws++;
            }
        } finally {
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, previousTexture);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(writing);
            // Rebinds the game's main target, so later rendering does not go into a shadow map.
            game.m_91385_().m_83947_(false);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    private void drawGeometry(Matrix4f transform) {
        // The light transform goes in the ShadowTransform uniform, so identity is passed as both
        // draw matrices.
        lighting.shadowShader.m_173356_("ShadowTransform").m_5679_(transform);
        Matrix4f identity = new Matrix4f();
        try {
            if (terrainVertices > 0) {
                terrain.m_85921_();
                terrain.m_253207_(identity, identity, lighting.shadowShader);
            }
            if (fixtureVertices > 0) {
                fixtures.m_85921_();
                fixtures.m_253207_(identity, identity, lighting.shadowShader);
            }
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    @Override
    public void close() {
        // Frees both targets and both vertex buffers; the instance must not be updated afterwards.
        target.m_83930_();
        localTarget.m_83930_();
        terrain.close();
        fixtures.close();
    }
}
