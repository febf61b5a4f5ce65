/*
 * Builds a per-entity eye texture for the companion each frame and returns its resource location,
 * or a static expression texture when the face needs no live eyes. The method picks a look target,
 * turns the head pose and target offset into a gaze, and lets scene and timer overrides replace
 * it. It then smooths that gaze over time and rounds it to sixteenths. Only when the rounded gaze
 * or a face flag has changed does it repaint the cached source image into the entity's
 * DynamicTexture and upload it. Loaded images and per-entity textures live in static maps until
 * clear() releases them.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.aftercare;
import com.evtenia.jerry.ai.cuddling;
import com.evtenia.jerry.ai.distortion;
import com.evtenia.jerry.ai.embrace;
import com.evtenia.jerry.ai.expressions;
import com.evtenia.jerry.ai.footprint;
import com.evtenia.jerry.ai.gaze;
import com.evtenia.jerry.ai.glances;
import com.evtenia.jerry.ai.innocence;
import com.evtenia.jerry.ai.mourning;
import com.evtenia.jerry.ai.nodding;
import com.evtenia.jerry.ai.perching;
import com.evtenia.jerry.ai.rummaging;
import com.evtenia.jerry.ai.unease;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Per-entity eye textures: sockets are warped or shifted toward the gaze target. */
public final class irises {
    /**
     * Source images keyed by the raw face id, each scaled up so the width is at least 256 where an
     * integer factor allows; faces 5 and 0 get separate entries with the same content.
     */
    private static final Map<Integer, NativeImage> SOURCES = new HashMap<>();
    /**
     * Per-entity state keyed by UUID; entries untouched for more than ten seconds are dropped and
     * their textures released.
     */
    private static final Map<UUID, Eyes> ENTITIES = new HashMap<>();
    /**
     * Loaded on first use by bedsideWhiteEyes() and closed by clear().
     */
    private static NativeImage bedsideWhiteEyes;
    /**
     * One eye image per gaze direction, loaded on first use and closed by clear().
     */
    private static final Map<gaze.Direction, NativeImage> IMPOSTOR_EYES =
            new EnumMap<>(gaze.Direction.class);
    private static final Map<gaze.Direction, NativeImage> SMILING_EYES =
            new EnumMap<>(gaze.Direction.class);
    /**
     * System.nanoTime() of the last prune; zero makes the next texture() call prune at once.
     */
    private static long lastPrune;

    /**
     * The index is the face id, and each name is also the asset name under "entity/"; ids 13 and
     * above (the funny and happy faces) are never repainted by paint() or paintSleepingEyes().
     */
    private static final String[] FACES = {
            "normal", "stare", "side_eye", "smile", "furious", "pleading", "sad", "wide_eyes",
            "smirk", "soft", "curious", "uneasy", "tense", "funny_down", "funny_up", "funny_open", "happy"
    };

    private irises() {
    }

    /**
     * Face 5 is drawn with the face-0 image, so shown(5) is 0 and shown(4) is 4.
     */
    static int shown(int face) {
        return face == 5 ? 0 : face;
    }

    /**
     * Ids outside the array fall back to "normal"; shown(-3) is -3, which fails the range check
     * and yields index 0.
     */
    static String name(int face) {
        int shown = shown(face);
        return FACES[shown >= 0 && shown < FACES.length ? shown : 0];
    }

    /**
     * At most once per second, entries not updated for ten seconds are removed and their texture
     * ids released through the texture manager, so an entity that stops rendering does not keep
     * its texture.
     */
    public static ResourceLocation texture(companion dog) {
        Minecraft game = Minecraft.m_91087_();
        long now = System.nanoTime();
        if (now - lastPrune > 1_000_000_000L) {
            ENTITIES.values().removeIf(stale -> {
                if (now - stale.updated <= 10_000_000_000L) return false;
                if (stale.id != null) game.m_91097_().m_118513_(stale.id);
                return true;
            });
            lastPrune = now;
        }
        if (dog.ordinaryFace()) {
            // Ordinary faces use a shared static texture, so no per-entity state is created for
            // them.
            if (dog.scenePose() == 2) return assets.texture("entity/pleading");
            int face = expressions.ordinary(
                    dog.expression(), dog.petted(), dog.hearing(), dog.activity());
            return assets.texture("entity/" + FACES[shown(face)]);
        }
        // Expressions 18 and 17 also use static textures and bypass the live eyes.
        if (dog.expression() == companion.TENDER_FACE) return assets.texture("entity/tender");
        if (dog.expression() == companion.WATCHFUL_FACE) return assets.texture("entity/normal");

        // The state is created once per UUID and reused on every later frame.
        Eyes eyes = ENTITIES.computeIfAbsent(dog.m_20148_(), id -> new Eyes());
        float partial = game.m_91296_();
        // White smiling eyes apply only while perching pose 23 is running for a non-impostor,
        // non-monster with expression 3, and only on frames whose sampled perch step asks for
        // them.
        boolean bedsideWhite = !dog.isImpostor()
                && !dog.monster()
                && dog.expression() == 3
                && dog.scenePose() == perching.POSE
                && perching.sample(dog.scenePoseFrame(partial)).whiteEyes();
        boolean sleeping = !dog.ordinaryFace()
                && dog.activity() == activity.SLEEP
                && !dog.monster()
                && dog.scenePose() == 0
                && dog.funnyTick() == 0
                && dog.f_267362_.m_267711_(partial) < 0.05F;
        // Target priority: none while sleeping, then the explicit attention entity, then the owner
        // when within 400.0 (the square of the 20.0 used next), then the result of m_45930_ with
        // range 20.0.
        Entity target = sleeping ? null
                : dog.attention() != null
                        ? dog.attention()
                : !dog.isImpostor()
                        && dog.m_269323_() instanceof Player owner
                        && dog.m_20280_(owner) <= 400.0
                ? owner
                : dog.m_9236_().m_45930_(dog, 20.0);
        // glances.select may replace the chosen target, for example with a passing glance, but is
        // skipped while sleeping so the eyes stay still.
        if (!sleeping) target = glances.select(dog, target);
        // A target that fails m_6084_, passes m_5833_ or is not visible through footprint is
        // dropped, so the gaze falls back to CENTER.
        if (target != null && (!target.m_6084_()
                || target.m_5833_()
                || !footprint.visible(dog, target))) target = null;

        gaze gaze = com.evtenia.jerry.ai.gaze.CENTER;
        if (target != null) {
            // Offset from the companion to the target, built from both entities' m_20299_
            // positions at the partial tick.
            var to = target.m_20299_(partial).m_82546_(dog.m_20299_(partial));
            // For players in these poses, measure height from feet rather than eyes.
            if ((dog.watchfulGaze() || distortion.owns(dog.scenePose()))
                    && target instanceof Player) {
                to = new Vec3(to.f_82479_, target.m_20186_() - dog.m_20186_(), to.f_82481_);
            }
            // Body and head yaw are interpolated by the partial tick; the head yaw passed on is
            // relative to the body and wrapped, and body plus head yaw is added back when the gaze
            // is computed.
            float body = Mth.m_14189_(partial, dog.f_20884_, dog.f_20883_);
            nodding head = nodding.target(
                    Mth.m_14179_(partial, dog.f_19860_, dog.m_146909_()),
                    Mth.m_14177_(Mth.m_14189_(partial, dog.f_20886_, dog.m_6080_()) - body),
                    false);
            if (dog.watchfulGaze()) head = head.watchful();
            // Each scene pose replaces the head pose in its own way; since scenePose() has a
            // single value, at most one of these branches applies.
            if (dog.scenePose() == distortion.LOOK_BEHIND) {
                head = new nodding(0.0F, 74.0F * distortion.amount(
                        dog.scenePoseFrame(partial)), 0.0F);
            }
            if (dog.scenePose() == aftercare.POSE) {
                head = unease.apply(head, dog.scenePoseFrame(partial));
            }
            if (dog.scenePose() == cuddling.POSE) {
                head = cuddling.sample(
                        dog.scenePoseFrame(partial), dog.isImpostor()).head(head);
            }
            if (!dog.isImpostor() && dog.scenePose() == perching.POSE) {
                head = perching.sample(dog.scenePoseFrame(partial)).head(head);
            }
            // While rifling has a chest placed, the eye origin, body yaw and head pose all come
            // from rifling, so the gaze follows the leaning pose instead of the standing one.
            if (dog.scenePose() == rummaging.POSE) {
                var chest = rifling.place(dog);
                if (chest != null) {
                    to = target.m_20299_(partial).m_82546_(
                            rifling.eyePosition(dog, partial));
                    body = rifling.yaw(dog, partial, body);
                    head = rifling.head(dog, partial);
                }
            }
            // The expression is passed along so gaze.toward can shape the result for the current
            // face.
            gaze = gaze.toward(body + head.yaw(), head.pitch(),
                    to.f_82479_, to.f_82480_, to.f_82481_, dog.expression());
        }

        // When idle, unscripted and looking at a player or at nothing, the gaze wanders; the tick
        // count plus the partial tick drives the motion, and the UUID hash makes each companion
        // wander differently.
        if (!dog.respondsToVoice()
                && !sleeping
                && !dog.monster()
                && (target == null || target instanceof Player)
                && dog.scenePose() == 0
                && dog.funnyTick() == 0
                && (dog.activity() == activity.IDLE
                        || dog.activity() == activity.FOLLOW
                        || dog.activity() == activity.STAY
                        || dog.activity() == activity.WATCH
                        || dog.activity() == activity.UPRIGHT)) {
            gaze = gaze.idleImpostor(dog.f_19797_ + partial,
                    dog.m_20148_().hashCode(), dog.expression(), target instanceof Player);
        }
        gaze = gaze.tracking();

        // A hug look applies only while the hugging tom is still within 2.0 (by m_20280_) and its
        // own hug timer is running.
        if (!dog.ordinaryFace()
                && dog.hugLookTick() > 0
                && dog.m_9236_().m_6815_(dog.hugLookFrom()) instanceof tom tom
                && tom.m_6084_()
                && tom.hugTick() > 0
                && tom.m_20280_(dog) < 2.0) {
            gaze = embrace.eyes(dog.hugLookTick() + partial);
        }

        // Later overrides win: pleading beats grief, which beats attentionId -2, which beats sun
        // watching.
        if (dog.sunWatching()) gaze = new gaze(0.0F, -0.65F, 0.0F);
        if (dog.attentionId() == -2 && !dog.ordinaryFace() && !dog.monster()) gaze = gaze.CENTER;
        if (dog.griefTick() >= 0 && !dog.ordinaryFace() && !dog.monster()) {
            gaze = mourning.eyes(dog.griefTick() + partial);
        }
        if (dog.pleaTick() >= 0 && !dog.ordinaryFace() && !dog.monster()) {
            gaze = innocence.eyes(dog.pleaTick() + partial);
        }
        // Exponential smoothing with a 100 ms time constant; the first frame snaps to the target.
        // At 16 ms per frame the factor is 1 - e^-0.16, about 0.15, and after a 100 ms gap it is
        // about 0.63.
        float smoothing = eyes.updated == 0
                ? 1.0F
                : (float) (1.0 - Math.exp(-(now - eyes.updated) / 100_000_000.0));
        eyes.x += (gaze.horizontal() - eyes.x) * smoothing;
        eyes.y += (gaze.vertical() - eyes.y) * smoothing;
        eyes.near += (gaze.convergence() - eyes.near) * smoothing;
        eyes.updated = now;

        // Rounding to sixteenths sets the repaint granularity: eyes.x 0.53 becomes 8 and is
        // painted as 0.5, so gaze changes smaller than half a step do not trigger a repaint.
        int x = Math.round(eyes.x * 16);
        int y = Math.round(eyes.y * 16);
        int near = Math.round(eyes.near * 16);
        // Expressions 1, 2, 3, 10 and 12 get ready-drawn eye images on top of the warped ones,
        // except for voice-responsive, monster or bedside-white cases.
        boolean suppliedEyes = !dog.respondsToVoice()
                && !dog.monster()
                && !bedsideWhite
                && (dog.expression() == 1 || dog.expression() == 2
                        || dog.expression() == 3 || dog.expression() == 10
                        || dog.expression() == 12);
        // The previous direction is passed in so the new direction can be chosen relative to it.
        gaze.Direction direction = new gaze(eyes.x, eyes.y, eyes.near).direction(eyes.direction);
        // Lids are closed on funny ticks 1 to 109.
        boolean closedLids = dog.funnyTick() > 0 && dog.funnyTick() < 110;
        // When nothing that affects the pixels has changed, the last uploaded texture is reused,
        // with no repaint or upload.
        if (eyes.closedLids == closedLids
                && eyes.sleeping == sleeping
                && eyes.bedsideWhite == bedsideWhite
                && eyes.face == dog.expression()
                && eyes.suppliedEyes == suppliedEyes
                && eyes.direction == direction
                && x == eyes.lastX
                && y == eyes.lastY
                && near == eyes.lastNear) {
            return eyes.id;
        }

        // On a face change a fresh texture is sized to the new source; the old id is released
        // first and then reassigned to the new texture, so the returned location stays the same.
        NativeImage source = source(dog.expression());
        if (eyes.face != dog.expression()) {
            NativeImage output = new NativeImage(source.m_84982_(), source.m_85084_(), false);
            output.m_85054_(source);
            if (eyes.id != null) game.m_91097_().m_118513_(eyes.id);
            eyes.texture = new DynamicTexture(output);
            if (eyes.id == null) {
                eyes.id = game.m_91097_()
                        .m_118490_("jerry_eyes_" + dog.m_20148_(), eyes.texture);
            } else {
                game.m_91097_().m_118495_(eyes.id, eyes.texture);
            }
            eyes.face = dog.expression();
        }

        // The pixels are rebuilt from the source on every repaint, so overlays from earlier frames
        // never pile up.
        NativeImage output = eyes.texture.m_117991_();
        if (bedsideWhite) output.m_85054_(bedsideWhiteEyes());
        else paint(source, output, shown(eyes.face), x / 16.0F, y / 16.0F, near / 16.0F);
        if (suppliedEyes) {
            if (eyes.face == 3) paintSmilingEyes(output, direction);
            else paintImpostorEyes(output, direction);
        }
        // The sleeping lids come from face 16's source image.
        if (sleeping) {
            paintSleepingEyes(output, eyes.face, source(16));
        }
        if (closedLids) {
            // Two closed lids: a light upper half over a dark lower half.
            int scale = output.m_84982_() / 64;
            for (int u : new int[]{4, 8}) {
                for (int py = 6 * scale; py < 7 * scale; py++) {
                    for (int px = u * scale; px < (u + 2) * scale; px++) {
                        output.m_84988_(px, py, py < 6 * scale + scale / 2
                                ? 0xFFBDB9B6 : 0xFF242424);
                    }
                }
            }
        }
        // Tongue pixel.
        int tongueScale = output.m_84982_() / 64;
        // Fills one grid cell at column 60, row 30, enlarged by the same scale.
        for (int ty = 30 * tongueScale; ty < 31 * tongueScale; ty++) {
            for (int tx = 60 * tongueScale; tx < 61 * tongueScale; tx++) {
                output.m_84988_(tx, ty, 0xFF7D7FE3);
            }
        }
        // The upload must come after all painting, and the stored values must match what was
        // painted, or the early return above would show stale eyes.
        eyes.texture.m_117985_();
        eyes.lastX = x;
        eyes.lastY = y;
        eyes.lastNear = near;
        eyes.closedLids = closedLids;
        eyes.sleeping = sleeping;
        eyes.bedsideWhite = bedsideWhite;
        eyes.suppliedEyes = suppliedEyes;
        eyes.direction = direction;
        return eyes.id;
    }

    /** Copies the impostor eye image for the given direction over the eye areas. */
    static void paintImpostorEyes(NativeImage output, gaze.Direction direction) {
        // A failed load throws without adding an entry, so the next call tries again.
        NativeImage atlas = IMPOSTOR_EYES.computeIfAbsent(direction, key -> {
            try {
                return assets.image("entity/gaze_"
                        + key.name().toLowerCase(Locale.ROOT));
            } catch (IOException error) {
                throw new IllegalStateException("Could not load impostor eyes", error);
            }
        });
        copyEyeAreas(output, atlas);
    }

    /**
     * Loaded once and kept until clear().
     */
    private static NativeImage bedsideWhiteEyes() {
        if (bedsideWhiteEyes == null) {
            try {
                bedsideWhiteEyes = assets.image("entity/smile_white");
            } catch (IOException error) {
                throw new IllegalStateException(
                        "Could not load Jerry's white smiling eyes", error);
            }
        }
        return bedsideWhiteEyes;
    }

    /** Copies the smiling eyes for a horizontal direction; up and down leave the output unchanged. */
    static void paintSmilingEyes(NativeImage output, gaze.Direction direction) {
        if (direction == gaze.Direction.UP || direction == gaze.Direction.DOWN) return;
        NativeImage atlas = SMILING_EYES.computeIfAbsent(direction,
                key -> {
                    // CENTER and any other horizontal direction use the plain smile image.
                    String name = switch (key) {
                        case LEFT -> "smile_left";
                        case RIGHT -> "smile_right";
                        default -> "smile";
                    };
                    try {
                        return assets.image("entity/" + name);
                    } catch (IOException error) {
                        throw new IllegalStateException(
                                "Could not load Jerry's smiling eyes", error);
                    }
                });
        copyEyeAreas(output, atlas);
    }

    /**
     * Copies the eye boxes, rows 4.65 to 7.15 and columns u - 0.15 to u + 1.95 on the 64 grid, by
     * nearest-neighbour sampling at each pixel centre. With a 256-wide output and a 64-wide atlas,
     * rows 18 to 28 are written for both eyes, and output column 15 reads atlas column 3.
     */
    private static void copyEyeAreas(NativeImage output, NativeImage atlas) {
        double scale = output.m_84982_() / 64.0D;
        double from = atlas.m_84982_() / 64.0D;
        for (int u : new int[]{4, 8}) {
            for (int y = (int) Math.floor(4.65D * scale);
                    y < Math.ceil(7.15D * scale);
                    y++) {
                for (int x = (int) Math.floor((u - 0.15D) * scale);
                        x < Math.ceil((u + 1.95D) * scale);
                        x++) {
                    output.m_84988_(x, y, atlas.m_84985_(
                            (int) ((x + 0.5D) / scale * from),
                            (int) ((y + 0.5D) / scale * from)));
                }
            }
        }
    }

    /** Copies the sleeping lids over the eyes, except on the funny faces. */
    static void paintSleepingEyes(NativeImage output, int face, NativeImage lids) {
        // Ids 13 and above are the funny and happy faces, whose eyes are left as drawn.
        if (face >= 13) return;
        copyEyeAreas(output, lids);
    }

    /**
     * The source is copied whole and only the eyes are moved. Faces 0, 8 and 9 shift a pixel
     * block, and the others warp an ellipse around each eye. Convergence is applied with opposite
     * signs to the two eyes, so "near" draws them together.
     */
    static void paint(NativeImage source, NativeImage output, int face,
            float x, float y, float near) {
        output.m_85054_(source);
        if (face >= 13) return;
        if (face == 0 || face == 8 || face == 9) {
            pixelEye(source, output, 4, 6, x, y, near);
            pixelEye(source, output, 8, 6, x, y, -near);
            return;
        }
        // Eye centre row and ellipse radii per face, in 64-grid units; faces 4, 5 and 6 have wider
        // eyes, and 4 and 7 have taller ones.
        double centre = face == 3 || face == 5 || face == 6 ? 6.35
                : face == 4 ? 6.05 : 5.9;
        double width = face == 4 || face == 5 || face == 6 ? 0.87 : 0.68;
        double height = face == 4 ? 1.02 : face == 7 ? 0.92 : 0.78;
        // The left eye is centred at column 4.87 and the right at 8.93, and near * 0.128 pushes
        // them horizontally in opposite directions.
        warp(source, output, 4.87, centre, width, height, x + near * 0.128F, y);
        warp(source, output, 8.93, centre, width, height, x - near * 0.128F, y);
    }

    /**
     * Enlarges by the integer factor 256 / width using nearest-neighbour copying: a 64-wide image
     * is scaled by 4 to 256, while a 100-wide image is scaled by 2 to only 200.
     */
    private static NativeImage source(int face) {
        return SOURCES.computeIfAbsent(face, key -> {
            try {
                NativeImage original = assets.image("entity/" + FACES[shown(key)]);
                if (original.m_84982_() >= 256) return original;
                int scale = 256 / original.m_84982_();
                NativeImage enlarged = new NativeImage(
                        original.m_84982_() * scale,
                        original.m_85084_() * scale,
                        false
                );
                for (int y = 0; y < enlarged.m_85084_(); y++) {
                    for (int x = 0; x < enlarged.m_84982_(); x++) {
                        enlarged.m_84988_(x, y, original.m_84985_(x / scale, y / scale));
                    }
                }
                // The original is closed only when it was replaced, because an image already 256
                // wide is cached as it is.
                original.close();
                return enlarged;
            } catch (IOException error) {
                throw new IllegalStateException("Could not load Jerry's expression", error);
            }
        });
    }

    /**
     * Shifts the contents of a two-by-one grid cell block; source coordinates are clamped to the
     * block, so pixels pulled from outside repeat the edge. At scale 4 with x = 1 and no
     * convergence, shiftX is round(1.8) = 2.
     */
    private static void pixelEye(NativeImage source, NativeImage output,
            int u, int v, float x, float y, float convergence) {
        double scale = source.m_84982_() / 64.0D;
        int shiftX = Math.round((x * 0.45F + convergence * 0.18F) * (float) scale);
        int shiftY = Math.round(y * 0.09F * (float) scale);
        for (int py = (int) (v * scale); py < (v + 1) * scale; py++) {
            for (int px = (int) (u * scale); px < (u + 2) * scale; px++) {
                int sx = Math.max((int) (u * scale),
                        Math.min((int) ((u + 2) * scale) - 1, px - shiftX));
                int sy = Math.max((int) (v * scale),
                        Math.min((int) ((v + 1) * scale) - 1, py - shiftY));
                output.m_84988_(px, py, source.m_84985_(sx, sy));
            }
        }
    }

    /**
     * Each pixel in the ellipse reads from a point displaced by offset * radius * 0.37
     * horizontally (0.30 vertically), weighted by (1 - r²)²: full at the centre and zero at the
     * rim. At scale 4 with ru 0.68, rx is 2.72, so offsetX 1 moves the centre by about one pixel.
     * Reads are clamped to the image.
     */
    private static void warp(NativeImage source, NativeImage output,
            double u, double v, double ru, double rv, float offsetX, float offsetY) {
        double scale = source.m_84982_() / 64.0D;
        double cx = u * scale;
        double cy = v * scale;
        double rx = ru * scale;
        double ry = rv * scale;
        // Pixels inside the ellipse are displaced, most strongly near its centre.
        for (int y = (int) Math.floor(cy - ry); y <= Math.ceil(cy + ry); y++) {
            for (int x = (int) Math.floor(cx - rx); x <= Math.ceil(cx + rx); x++) {
                double nx = (x + 0.5D - cx) / rx;
                double ny = (y + 0.5D - cy) / ry;
                double radius = nx * nx + ny * ny;
                if (radius > 1.0D) continue;
                double weight = (1.0D - radius) * (1.0D - radius);

                int sx = (int) Math.round(x - offsetX * rx * 0.37D * weight);
                int sy = (int) Math.round(y - offsetY * ry * 0.30D * weight);
                output.m_84988_(x, y, source.m_84985_(
                        Math.max(0, Math.min(source.m_84982_() - 1, sx)),
                        Math.max(0, Math.min(source.m_85084_() - 1, sy))));
            }
        }
    }

    /**
     * Resetting lastPrune makes the next texture() call prune at once.
     */
    private static void clearEntities() {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        for (Eyes eyes : ENTITIES.values()) if (eyes.id != null) textures.m_118513_(eyes.id);
        ENTITIES.clear();
        lastPrune = 0L;
    }

    /**
     * Entity textures are released through the texture manager, while the cached source and
     * overlay images are closed directly; after this, everything reloads on demand.
     */
    public static void clear() {
        clearEntities();
        SOURCES.values().forEach(NativeImage::close);
        SOURCES.clear();
        IMPOSTOR_EYES.values().forEach(NativeImage::close);
        IMPOSTOR_EYES.clear();
        SMILING_EYES.values().forEach(NativeImage::close);
        SMILING_EYES.clear();
        if (bedsideWhiteEyes != null) bedsideWhiteEyes.close();
        bedsideWhiteEyes = null;
    }

    /**
     * Face -1 guarantees a texture is created on first use, and updated 0 marks a state that has
     * never been smoothed.
     */
    private static final class Eyes {
        int face = -1;
        int lastX, lastY, lastNear;
        float x, y, near;
        boolean closedLids, sleeping, suppliedEyes;
        boolean bedsideWhite;
        gaze.Direction direction = gaze.Direction.CENTER;
        long updated;
        DynamicTexture texture;
        ResourceLocation id;
    }
}
