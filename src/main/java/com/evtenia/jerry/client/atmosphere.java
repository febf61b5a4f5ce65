/*
 * Each frame after the level renders, this collects ritual light sources from painted lamps, scene
 * entities, fixed points in the domain dimension and the player's held items, sorts them by
 * priority and then by camera distance, and feeds the first four into a post-processing shader.
 * Each of the four shader slots pairs a luminance volume with a brightness weight, and lightAt
 * reads the same volumes and weights so entity lighting matches the pass. Entities that take part
 * in a lit scene are queued by defer and drawn over the result by paintSilhouettes. All GPU
 * objects live in static fields that close releases. Any load or render error sets failed, which
 * disables the pass until reload.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.ai.gestures;
import com.evtenia.jerry.ai.lamps;
import com.evtenia.jerry.ai.uncovering;
import com.evtenia.jerry.entity.cage;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.ferry;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.rift;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Client-side ritual lighting post pass and the entities painted over it. */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class atmosphere {
    /**
     * Built lazily in render and rebuilt whenever the world or the main target size changes; null
     * after close.
     */
    private static PostChain chain;
    /**
     * The ritual_environment pass inside chain whose shader receives the per-frame uniforms;
     * always set and cleared together with chain.
     */
    private static PostPass pass;
    /**
     * Four luminance volumes, one per shader slot Room0 to Room3, index-aligned with brightness
     * and with the first four sorted lamps.
     */
    private static luminance[] rooms;

    /**
     * Lower priority sorts first. actorLight only scales the slot's brightness weight used by
     * lightAt, and ritual, arrival and hall become the 1 or 0 Ritual, Arrival and Hall uniforms.
     */
    private record Lamp(Vec3 position, Vec3 color, float radius, int priority, boolean ritual,
            float actorLight, boolean arrival, boolean hall) {
        /**
         * The shorter constructors default to no ritual, actorLight 1, no arrival and no hall.
         */
        private Lamp(Vec3 position, Vec3 color, float radius, int priority) {
            this(position, color, radius, priority, false, 1F, false);
        }

        private Lamp(Vec3 position, Vec3 color, float radius, int priority, boolean ritual) {
            this(position, color, radius, priority, ritual, 1F, false);
        }

        private Lamp(Vec3 position, Vec3 color, float radius, int priority, boolean ritual,
                float actorLight, boolean arrival) {
            this(position, color, radius, priority, ritual, actorLight, arrival, false);
        }
    }

    /**
     * Per-slot weight: actorLight times the largest color channel, and 0 for unused slots so
     * lightAt ignores them. For example, color (.72, .065, .04) with actorLight 1 gives .72.
     */
    private static final float[] brightness = new float[4];
    /**
     * Holds a copy of the main target taken before the chain runs, copied back afterwards; close
     * nulls it so it is recreated at the new size.
     */
    private static RenderTarget sceneDepth;
    /**
     * The world the chain was built for; lightAt ignores other worlds and the tick handler closes
     * everything when the client world changes.
     */
    private static ClientLevel level;

    private static int width;
    private static int height;
    /**
     * Set when building or running the chain throws. Render then only paints the queued entities
     * and lightAt returns its input, until reload clears it.
     */
    private static boolean failed;
    /**
     * True while the queued entities are being drawn, so defer refuses to queue anything during
     * that time.
     */
    private static boolean inPainting;
    /**
     * Keyed by entity.m_19879_(), so queuing the same key twice keeps one entry; insertion order
     * is the painting order. Cleared after every paint and on world change.
     */
    private static final Map<Integer, Entity> silhouettes = new LinkedHashMap<>();
    /**
     * Caches lamps.position per river light so it is computed once and reused until close clears
     * the map.
     */
    private static final Map<lamps.Light, Vec3> riverLamps = new HashMap<>();

    /**
     * Sums each room's at(position) weighted by its slot brightness. For example, two slots
     * reading .5 with weights .72 and .2 give ritual .46. glow.blockLight converts that sum, and
     * the larger of it and the block part taken from original is repacked with original's other
     * part. original is returned unchanged when failed, not built, or for another world.
     */
    public static int lightAt(Level world, Vec3 position, int original) {
        if (failed || rooms == null || level != world) return original;
        float ritual = 0F;
        for (int index = 0; index < rooms.length; index++) {
            ritual += rooms[index].at(position) * brightness[index];
        }
        int block = Math.max(LightTexture.m_109883_(original), glow.blockLight(ritual));
        return LightTexture.m_109885_(block, LightTexture.m_109894_(original));
    }

    /** Queues nearby entities taking part in a lit scene to be painted after the lighting pass. */
    static boolean defer(Entity entity) {
        Minecraft game = Minecraft.m_91087_();

        // Refuses while painting, after a failure, for entities outside the client world, and past
        // the 1024D camera cutoff.
        if (inPainting || failed || game.f_91073_ != entity.m_9236_()
            || entity.m_20238_(game.f_91063_.m_109153_().m_90583_()) >= 1024D) {
            return false;
        }

        // Companions qualify as monsters with a ritual tick, trap pose or cellar glow; near the
        // shrine or in the domain once redness exceeds .05; or when a visible performer with
        // arrival light is within 121D. Performers qualify when feinting, in domain shadow,
        // arriving, or kind 2 playing the "contained" clip.
        boolean eligible = entity instanceof companion dog && (
                dog.monster() && (dog.ritualTick() > 0 || gestures.trapPose(dog.scenePose())
                    || uncovering.glow(dog.cellarTick()) > 0F))
                || entity instanceof performer actor
                    && (activeFeint(actor) || domainShadow(actor)
                        || actor.arrivalLight(0F) > 0F
                        || actor.kind() == performer.PICKLES && actor.clip().equals("contained"))
                || entity instanceof companion pup && (!pup.m_20145_() && (inShrine(pup)
                    || pup.m_9236_().m_46472_().equals(domain.DIMENSION) && gloom.redness() > 0.05F))
                || entity instanceof companion hound && (!hound.m_20145_() && !hound.m_9236_().m_6443_(
                    performer.class, hound.m_20191_().m_82400_(11D),
                    target -> target.arrivalLight(0F) > 0F && target.m_20280_(hound) < 121D
                        && hound.m_142582_(target)).isEmpty());
        // Only eligible entities are queued; the return value tells the caller whether the entity
        // was taken.
        if (eligible) silhouettes.put(entity.m_19879_(), entity);
        return eligible;
    }

    /** Paints the deferred entities over the main target after the lighting pass. */
    private static void paintSilhouettes(RenderLevelStageEvent event) {
        // Returns before any render state is touched when nothing is queued.
        if (silhouettes.isEmpty()) return;

        Minecraft game = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = new PoseStack();

        // Inverting the inverse view rotation yields the view rotation, so the camera-relative
        // translations below land in view space.
        pose.m_252781_(new Quaternionf().setFromNormalized(
                new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert()));
        MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = game.m_91290_();

        // inPainting, the projection backup, and clearing the queue are all undone in finally, so
        // a throw while drawing never leaks this frame's queue or projection into the next.
        inPainting = true;
        RenderSystem.backupProjectionMatrix();
        try {
            // The main target is made current again, the event's projection is applied, and depth
            // testing with depth writes is enabled, so the entities are depth-tested against the
            // scene depth that render restores.
            game.m_91385_().m_83947_(false);
            RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.f_276450_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            game.f_91063_.m_109154_().m_109896_();
            for (Entity entity : silhouettes.values()) {
                // Skips entities that were removed or changed world after being queued.
                if (entity.m_213877_() || entity.m_9236_() != game.f_91073_) continue;
                // The entity position is interpolated at the partial tick and made
                // camera-relative, matching the view-space pose.
                Vec3 position = entity.m_20318_(event.getPartialTick()).m_82546_(camera);

                // Pushing and popping around each entity keeps one entity's translation from
                // carrying over to the next.
                pose.m_85836_();
                try {
                    pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
                    dispatcher.m_114382_(entity).m_7392_(entity, entity.m_146908_(),
                            event.getPartialTick(), pose, buffers,
                            dispatcher.m_114394_(entity, event.getPartialTick()));
                } finally { pose.m_85849_(); }
            }
            // All buffered geometry is flushed once, after every entity has been submitted.
            buffers.m_109911_();
        } finally {
            silhouettes.clear();
            inPainting = false;
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * Releases the chain, sceneDepth and room textures, then resets every cached field and weight.
     * failed and the entity queue are left as they are.
     */
    public static void close() {
        if (chain != null) chain.close();
        if (sceneDepth != null) sceneDepth.m_83930_();
        if (rooms != null) for (luminance room : rooms) room.close();
        chain = null;
        pass = null;
        rooms = null;
        sceneDepth = null;
        level = null;
        Arrays.fill(brightness, 0F);
        riverLamps.clear();
    }

    /**
     * Same as close but also clears failed, so the next render tries to build the chain again.
     */
    public static void reload() {
        close();
        failed = false;
    }

    /**
     * True when a monster companion in scene pose 6 or 7 is inside a box grown by 32 around the
     * player. Unlike arrivalNearby, this does not check failed.
     */
    static boolean holdingNearby() {
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null || game.f_91074_ == null) return false;
        return !game.f_91073_.m_6443_(companion.class,
                        game.f_91074_.m_20191_().m_82400_(32D),
                        dog -> dog.monster() && (dog.scenePose() == climax.HOLDING
                                || dog.scenePose() == climax.LOWERING))
                .isEmpty();
    }

    /**
     * Returns false after a failure; otherwise true if any performer with arrival light is inside
     * a box grown by 32 around the player.
     */
    static boolean arrivalNearby() {
        Minecraft game = Minecraft.m_91087_();
        return !failed && game.f_91073_ != null && game.f_91074_ != null
                && !game.f_91073_.m_6443_(performer.class,
                        game.f_91074_.m_20191_().m_82400_(32D),
                        actor -> actor.arrivalLight(0F) > 0F)
                        .isEmpty();
    }

    /**
     * A companion in a trap pose counts as threatened when a living kind-2 performer within an
     * 8-grown box passes dog.m_142582_.
     */
    static boolean threatenedFeint(companion dog) {
        return gestures.trapPose(dog.scenePose()) && !dog.m_9236_().m_6443_(performer.class,
                dog.m_20191_().m_82400_(8D), actor -> actor.kind() == performer.PICKLES
                        && actor.m_6084_() && dog.m_142582_(actor))
                .isEmpty();
    }

    /**
     * The reverse of threatenedFeint: a kind-2 performer with a living trap-pose companion nearby
     * that passes dog.m_142582_ for this actor.
     */
    static boolean activeFeint(performer actor) {
        return actor.kind() == performer.PICKLES && !actor.m_9236_().m_6443_(companion.class,
                actor.m_20191_().m_82400_(8D), dog -> dog.m_6084_()
                        && gestures.trapPose(dog.scenePose()) && dog.m_142582_(actor)).isEmpty();
    }

    /**
     * True in the domain dimension within 196D of the point built from domain.CAPTIVE.
     */
    private static boolean inShrine(Entity entity) {
        return entity.m_9236_().m_46472_().equals(domain.DIMENSION)
                && entity.m_20238_(Vec3.m_82539_(domain.CAPTIVE)) < 196D;
    }

    /**
     * Applies only to kind-2 performers: either near the shrine, or anywhere in the domain once
     * redness is above .05.
     */
    static boolean domainShadow(performer actor) {
        return actor.kind() == performer.PICKLES && (inShrine(actor) || actor.m_9236_().m_46472_()
                .equals(domain.DIMENSION) && gloom.redness() > 0.05F);
    }

    @SubscribeEvent
    public static void disconnected(TickEvent.ClientTickEvent event) {
        // At tick end, any mismatch between the cached world and the client world releases
        // everything and drops the queued entities.
        if (event.phase == TickEvent.Phase.END && level != Minecraft.m_91087_().f_91073_) {
            close();
            silhouettes.clear();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // All the work happens once per frame, at the AFTER_LEVEL stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // After a failure the pass is skipped, but anything already queued is still drawn and
        // cleared.
        if (failed) {
            paintSilhouettes(event);
            return;
        }
        Minecraft game = Minecraft.m_91087_();

        // With no world or player, resources are released and nothing is drawn.
        if (game.f_91073_ == null || game.f_91074_ == null) {
            close();
            return;
        }
        // Returns before any painting, so queued entities stay until the next paint or world
        // change.
        if (sendoff.active()) return;

        ArrayList<Lamp> sources = new ArrayList<>();
        Vec3 camera = game.f_91063_.m_109153_().m_90583_();
        // Painted lamps within the 576D cutoff become dim red priority-1 lamps of radius 5.
        for (Vec3 lamp : painting.lamps(game.f_91073_)) {
            if (lamp.m_82557_(camera) < 576D) {
                sources.add(new Lamp(lamp, new Vec3(.72D, .065D, .04D), 5F, 1));
            }
        }
        // Kept as a list because the companion lights below snap to the nearest of these lamps.
        List<Vec3> basementLamps = painting.ritualLamps(game.f_91073_);
        for (Vec3 lamp : basementLamps) {
            if (lamp.m_82557_(camera) < 576D) {
                sources.add(new Lamp(lamp, new Vec3(.34D, .11D, .075D), 10F, 1, false, .2F, false));
            }
        }
        // The companion in pose 8 riding a monster companion that is nearest the camera; it sets
        // the CaptiveCenter uniform.
        companion captivePosition = null;
        for (Entity entity : game.f_91073_.m_104735_()) {
            // Arriving performers give a priority-0 ritual arrival lamp 1.5 above them, scaled by
            // arrivalLight, with a low actorLight of .12.
            if (entity instanceof performer actor
                    && actor.arrivalLight(event.getPartialTick()) > 0F
                    && actor.m_20238_(camera) < 1024D) {
                sources.add(new Lamp(actor.m_20318_(event.getPartialTick()).m_82520_(0D, 1.5D, 0D),
                        new Vec3(2.5D, .045D, .025D).m_82490_(actor.arrivalLight(event.getPartialTick())),
                        12F, 0, true, .12F, true));
            }
            if (entity instanceof companion dog && dog.scenePose() == climax.CAPTIVE
                    && dog.m_20202_() instanceof companion captor
                    && captor.monster() && (captivePosition == null
                            || dog.m_20238_(camera) < captivePosition.m_20238_(camera))) {
                captivePosition = dog;
            }
            // Opening entry rifts, cages and feinting performers give a priority-0 lamp; rifts sit
            // .45 up, the others 1.5.
            if (!entity.m_213877_() && (entity instanceof rift portal
                            && !portal.exit() && portal.openness(event.getPartialTick()) > 0F
                            || entity instanceof cage
                            || entity instanceof performer actor && activeFeint(actor))
                    && entity.m_20238_(camera) < 1024D) {
                boolean isCage = entity instanceof cage;
                // Cage color follows surge. For example, surge 0 gives (1.2, .72, .16), and surge
                // .5 gives (1.7, .48, .10).
                float surge = entity instanceof cage ward
                        ? omen.surge(omen.age(ward, event.getPartialTick())) : 0F;
                sources.add(new Lamp(entity.m_20182_().m_82520_(0D, entity instanceof rift
                                ? .45D : 1.5D, 0D),
                        isCage
                                ? new Vec3(1.2D + surge, .72D - surge * .48D, .16D - surge * .12D)
                                : new Vec3(1.8D, .055D, .025D), 11F, 0, false,
                        isCage ? .38F : 1F, false));
            }
            // For pose 15 in the domain, rise ramps from 0 to 1 over frames 24 to 59 and red ramps
            // over frames 140 to 180. For example, frame 41.5 gives rise .5 and color (.24, .24,
            // .25); at frame 180 the unscaled color is (.93, .05, .03).
            if (entity instanceof companion dog && dog.scenePose() == gestures.RETURN_RITUAL
                    && dog.m_9236_().m_46472_().equals(domain.DIMENSION)
                    && dog.m_20238_(camera) < 576D) {
                float frame = dog.scenePoseFrame(event.getPartialTick());
                float rise = Mth.m_14036_((frame - 24F) / 35F, 0F, 1F);
                float red = Mth.m_14036_((frame - 140F) / 40F, 0F, 1F);

                if (rise > 0F) {
                    sources.add(new Lamp(dog.m_20182_().m_82520_(0D, .7D, 0D),
                            new Vec3(.48D + .45D * red, .48D - .43D * red, .50D - .47D * red)
                                    .m_82490_(rise), 9F, 0, false, .18F, false));
                }
            }
            // A cellar glow gives a ritual hall lamp scaled by the glow; this is the only use of
            // the eight-argument constructor.
            if (entity instanceof companion dog && (dog.m_6084_()
                    && dog.m_20238_(camera) < 1024D && dog.monster()
                    && uncovering.glow(dog.cellarTick()) > 0F)) {
                sources.add(new Lamp(dog.m_20182_().m_82520_(0D, 1.7D, 0D),
                        new Vec3(1.8D, .045D, .015D).m_82490_(uncovering.glow(dog.cellarTick())),
                        11F, 0, true, 1F, false, true));
            }
            if (entity instanceof companion dog && (dog.m_6084_()
                    && dog.m_20238_(camera) < 1024D
                    && (dog.scenePose() == climax.HOLDING || dog.scenePose() == climax.LOWERING
                        || gestures.trapPose(dog.scenePose())
                        || dog.monster() && dog.ritualTick() > 0))) {
                // original means the companion is lit only by its ritual tick; from tick 200 on it
                // gets no lamp, and continue skips nothing else because this is the last block.
                boolean original = dog.scenePose() != climax.HOLDING
                        && dog.scenePose() != climax.LOWERING
                        && !gestures.trapPose(dog.scenePose());
                if (original && dog.ritualTick() >= 200) continue;
                // Pose 6 and ritual-only lights snap to the nearest basement lamp within 64D and
                // use detailing.COLOR and RADIUS there. Without such a lamp they use a red lamp
                // 1.7 above the companion.
                boolean redHall = original || dog.scenePose() == climax.HOLDING;
                Vec3 mapLight = redHall
                        ? basementLamps.stream().filter(lamp -> lamp.m_82557_(dog.m_20182_()) < 64D)
                                .min(Comparator.comparingDouble(lamp -> lamp.m_82557_(dog.m_20182_())))
                                .orElse(null)
                        : null;
                // Pose 7, and a trap pose that threatenedFeint does not confirm, get the pale
                // (.85, .9, 1) color instead of red.
                sources.add(new Lamp(mapLight == null ? dog.m_20182_().m_82520_(0D, 1.7D, 0D) : mapLight,
                        dog.scenePose() != climax.LOWERING
                                && (!gestures.trapPose(dog.scenePose()) || threatenedFeint(dog))
                            ? mapLight == null ? new Vec3(1.8D, .045D, .015D) : detailing.COLOR
                            : new Vec3(.85D, .9D, 1D),
                        mapLight == null ? 11F : detailing.RADIUS, 0, redHall, 1F,
                        false, redHall));
            }
        }
        if (game.f_91073_.m_46472_().equals(domain.DIMENSION)) {
            // In the domain, a faint priority-4 camera fill is added that reddens with pursuit; it
            // only gets a slot when fewer than four other lamps exist.
            float pursuit = gloom.redness();
            sources.add(new Lamp(camera.m_82520_(0D, 1D, 0D),
                    new Vec3(.04D + .10D * pursuit, .035D, .045D), 8F, 4, false, .2F, false));
            // River lights within 2304D whose block position passes m_46805_ become priority-2
            // lamps, with their color combined toward red by pursuit.
            for (lamps.Light source : lamps.RIVER) {
                if (source.position().m_82557_(camera) < 2304D
                        && game.f_91073_.m_46805_(BlockPos.m_274446_(source.position()))) {
                    Vec3 color = source.rgb().m_165921_(new Vec3(.9D, .035D, .02D), pursuit);
                    Vec3 position = riverLamps.computeIfAbsent(source,
                            light -> lamps.position(game.f_91073_, light));
                    sources.add(new Lamp(position, color, source.radius(), 2));
                }
            }
            for (Entity entity : game.f_91073_.m_104735_()) {
                // Ferries within 1024D carry a priority-1 lamp 3 above them.
                if (entity instanceof ferry boat && boat.m_20238_(camera) < 1024D) {
                    sources.add(new Lamp(boat.m_20318_(event.getPartialTick())
                            .m_82520_(0D, 3D, 0D), new Vec3(.48D, .39D, .78D)
                                    .m_165921_(new Vec3(.95D, .07D, .05D), pursuit), 13F, 1,
                            false, .65F, false));
                }
            }
            // Corridor lamps at z = -682, -692, -702, -712 and -722, each used within 324D.
            for (int z = -682; z >= -724; z -= 10) {
                Vec3 corridor = Vec3.m_82512_(domain.fromSource(28, -52, z));

                if (corridor.m_82557_(camera) < 324D) {
                    sources.add(new Lamp(corridor, new Vec3(.32D, .32D, .34D), 10F, 2));
                }
            }
            for (int[] point : new int[][]{{24, -52, -737}, {17, -52, -737},
                    {17, -52, -746}, {21, -52, -751}, {24, -52, -760}, {16, -52, -766}}) {
                Vec3 at = Vec3.m_82512_(domain.fromSource(point[0], point[1], point[2]));

                if (at.m_82557_(camera) < 324D) {
                    sources.add(new Lamp(at, new Vec3(.38D, .34D, .33D), 10F, 2));
                }
            }
            // Fourteen lamps from z -630 to -760. From -710 up they sit at x 32, y -28; below that
            // at x 16 with y = round(-55 + 24*(z+766)/56) + 3. For example, z -720 gives -35 + 3 =
            // -32, and z -760 gives -52 + 3 = -49.
            for (int z = -630; z >= -762; z -= 10) {
                int x = z >= -710 ? 32 : 16;
                int y = z >= -710 ? -28
                        : Math.round(-55F + 24 * (z + 766) / 56F) + 3;
                Vec3 at = Vec3.m_82512_(domain.fromSource(x, y, z));

                if (at.m_82557_(camera) < 289D) {
                    sources.add(new Lamp(at, new Vec3(.34D, .30D, .29D), 10F, 2));
                }
            }
            Vec3 shrine = Vec3.m_82539_(domain.CAPTIVE).m_82520_(-.5D, 1.25D, 0D);
            if (shrine.m_82557_(camera) < 784D) {
                sources.add(new Lamp(shrine, new Vec3(.85D, .27D, .27D), 12F, 1));
            }
            Vec3 circle = Vec3.m_82539_(domain.EXIT).m_82520_(0D, .7D, 0D);
            if (circle.m_82557_(camera) < 196D) {
                sources.add(new Lamp(circle, new Vec3(.24D, .17D, .15D), 8F, 1, false, .25F, false));
            }
            // Samples the ferry path every 10 units from 0 to ferry.length inclusive, 3 above it;
            // pursuit 0 gives (.08, .07, .10) and pursuit 1 gives (.43, .02, .02).
            for (double distance = 0; distance <= ferry.length(); distance += 10D) {
                Vec3 lake = ferry.point(distance).m_82520_(0D, 3D, 0D);

                if (lake.m_82557_(camera) < 529D) {
                    sources.add(new Lamp(lake, new Vec3(.08D + .35D * pursuit, .07D - .05D * pursuit,
                            .10D - .08D * pursuit), 12F, 3));
                }
            }
        }
        // Priority -1 sorts the golden light ahead of every other lamp.
        if (golden.light() > 0F) {
            sources.add(new Lamp(camera.m_82520_(0D, 1D, 0D),
                    new Vec3(1D, .78D, .12D).m_82490_(golden.light()), 32F, -1));
        }

        ItemStack held = game.f_91074_.m_21205_();
        ItemStack off = game.f_91074_.m_21206_();
        boolean warm = held.m_150930_(Items.f_42000_) || held.m_150930_(Items.f_42778_)
                || off.m_150930_(Items.f_42000_) || off.m_150930_(Items.f_42778_);
        boolean cold = held.m_150930_(Items.f_42053_) || held.m_150930_(Items.f_42779_)
                || off.m_150930_(Items.f_42053_) || off.m_150930_(Items.f_42779_);
        // One camera lamp for held items; when both item groups are present, the warm color wins.
        if (warm || cold) {
            sources.add(new Lamp(camera.m_82520_(0D, -.2D, 0D),
                    warm ? new Vec3(.95D, .77D, .48D) : new Vec3(.28D, .8D, 1D), 8F, 1));
        }

        // Only the first four entries are used: lowest priority first, then nearest.
        // Equal-priority lamps beyond the fourth are dropped.
        sources.sort(Comparator.comparingInt(Lamp::priority).thenComparingDouble(lamp -> lamp.position().m_82557_(camera)));
        // With no lamps the chain is released, and the queued entities are still drawn.
        if (sources.isEmpty()) {
            close();
            paintSilhouettes(event);
            return;
        }
        try {
            RenderTarget main = game.m_91385_();
            // Rebuilds on first use, on world change or on resize; close first frees the old chain
            // and nulls sceneDepth, so that is reallocated at the new size.
            if (chain == null || level != game.f_91073_ || width != main.f_83915_ || height != main.f_83916_) {
                close();
                chain = new PostChain(game.m_91097_(), game.m_91098_(), main,
                        jerry.id("shaders/post/ritual_environment.json"));
                // The ritual pass takes main and the "scene" target, and scene_copy is added with
                // the two reversed, so the result ends up back in main.
                pass = chain.m_110042_("jerry:ritual_environment", main, chain.m_110036_("scene"));
                pass.m_110069_("DepthSampler", main::m_83980_, main.f_83915_, main.f_83916_);
                rooms = new luminance[] { new luminance(), new luminance(), new luminance(), new luminance() };
                for (int index = 0; index < rooms.length; index++) {
                    // Each room texture is bound to the pass at 25 by 425 under the names Room0 to
                    // Room3.
                    pass.m_110069_("Room" + index, rooms[index].texture::m_117963_, 25, 425);
                }
                chain.m_110042_("jerry:scene_copy", chain.m_110036_("scene"), main);
                level = game.f_91073_;
                width = main.f_83915_;
                height = main.f_83916_;
                chain.m_110025_(width, height);
            }

            EffectInstance shader = pass.m_110074_();
            shader.m_108960_("CavernRed").m_5985_(gloom.redness());
            shader.m_108960_("GoldenLight").m_5985_(golden.light());
            shader.m_108960_("InverseProjection").m_5679_(new Matrix4f(event.getProjectionMatrix()).invert());
            shader.m_108960_("InverseView").m_5679_(new Matrix4f().set(RenderSystem.getInverseViewRotationMatrix()));
            // When invocation.forEntity returns null, the interpolated position is used. The point
            // is raised .4 and made camera-relative, and placed at 1e6 on each axis when no
            // captive was found.
            invocation grip = captivePosition == null ? null : invocation.forEntity(captivePosition, event.getPartialTick());
            Vec3 protectedCenter = captivePosition == null ? new Vec3(1e6D, 1e6D, 1e6D)
                    : (grip == null ? captivePosition.m_20318_(event.getPartialTick()) : grip.position())
                            .m_82520_(0D, .4D, 0D).m_82546_(camera);
            shader.m_108960_("CaptiveCenter").m_5889_((float) protectedCenter.f_82479_,
                    (float) protectedCenter.f_82480_, (float) protectedCenter.f_82481_);
            for (int index = 0; index < rooms.length; index++) {
                // Unused slots get zero weight, color and flags; their Origin, LightPosition and
                // room contents keep earlier values.
                if (index >= sources.size()) {
                    brightness[index] = 0F;
                    shader.m_108960_("Color" + index).m_5889_(0F, 0F, 0F);
                    shader.m_108960_("Ritual" + index).m_5985_(0F);
                    shader.m_108960_("Hall" + index).m_5985_(0F);
                    shader.m_108960_("Arrival" + index).m_5985_(0F);
                    continue;
                }
                Lamp source = sources.get(index);
                // Brightness is the actorLight times the strongest color channel. For example, the
                // basement lamp (.34, .11, .075) with actorLight .2 gives .068.
                brightness[index] = source.actorLight() * (float) Math.max(source.color().f_82479_,
                        Math.max(source.color().f_82480_, source.color().f_82481_));
                // origin is read only after update, since the Origin uniform must match the volume
                // just rebuilt around this lamp.
                rooms[index].update(game.f_91073_, source.position(), source.radius());
                BlockPos origin = rooms[index].origin;
                shader.m_108960_("Origin" + index).m_5889_(
                        (float) (origin.m_123341_() - camera.f_82479_),
                        (float) (origin.m_123342_() - camera.f_82480_),
                        (float) (origin.m_123343_() - camera.f_82481_));
                shader.m_108960_("Color" + index).m_5889_((float) source.color().f_82479_,
                        (float) source.color().f_82480_, (float) source.color().f_82481_);
                shader.m_108960_("Ritual" + index).m_5985_(source.ritual() ? 1F : 0F);
                shader.m_108960_("Hall" + index).m_5985_(source.hall() ? 1F : 0F);
                shader.m_108960_("Arrival" + index).m_5985_(source.arrival() ? 1F : 0F);
                Vec3 position = source.position().m_82546_(camera);
                shader.m_108960_("LightPosition" + index).m_5889_((float) position.f_82479_,
                        (float) position.f_82480_, (float) position.f_82481_);
            }
            // Created once at the current size and reused until close.
            if (sceneDepth == null) {
                sceneDepth = new TextureTarget(width, height, true, Minecraft.f_91002_);
            }
            // sceneDepth.m_83945_(main) runs before the chain, and the reverse copy sits in
            // finally, so main is restored from sceneDepth even if the chain throws.
            sceneDepth.m_83945_(main);
            try {
                chain.m_110023_(event.getPartialTick());
            } finally {
                main.m_83945_(sceneDepth);
            }
            main.m_83947_(false);
        } catch (IOException | RuntimeException error) {
            close();
            failed = true;
            LogUtils.getLogger().warn("Could not load ritual lighting", error);
            game.m_91385_().m_83947_(false);
        } finally {
            paintSilhouettes(event);
        }
    }
}
