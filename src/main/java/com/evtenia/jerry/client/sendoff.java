/*
 * Plays a scripted client-side camera sequence timed by golden.clock(), active while that frame
 * lies in [0, 726) and a local player exists. Each render tick, frame() finds the current cut in
 * CUTS, turns that shot's anchor-local eye and look points into world space through place() and
 * world(), and moves a private Marker there as the camera entity; angles() and width() then apply
 * the stored yaw, pitch, roll and field of view. stage() draws the Pickles mesh and a posed copy
 * of the giver relative to the same anchor, and the feeding and last shots add overlays drawn in
 * screen space. Meanwhile the handlers freeze movement and interaction and hide the HUD, the hand
 * and the giver's usual model. Static state (anchor, lens, lensAngles, previous, voice, restShape)
 * links the handlers: begin() resets it for a new run, and tick() with release() restore the
 * camera once the frame leaves the range.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.decoy;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side camera sequence played for the sendoff.
 */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class sendoff {

    /**
     * Indices into shots, so each value must match its entry's position: WIDE is the first element
     * and OWN the seventh and last. CUTS and the drawing code compare shot numbers against these.
     */
    private static final int WIDE = 0, OVERHEAD = 1, SHOULDER = 2, FRONT = 3,
            FEEDING = 4, EYE = 5, OWN = 6;

    /**
     * Clip name passed to choreography.get() in drawPickles to fetch the mesh that all three
     * colour passes and the rim draw.
     */
    private static final String CLIP = "pickles_sendoff";

    private static final int SHUT = 0, HALF = 1, WIDE_OPEN = 2, LAST = 3,
            REST = 4;

    // Anchor-local spot and facing of the giver.
    public static Vec3 STAND = new Vec3(0.440, 0.0, 1.390);
    /**
     * Yaw in degrees about the anchor. Shot.actorYaw copies this value, and Shot.actor the STAND
     * reference, when each Shot is built during static initialisation, so reassigning either later
     * does not change shots that already exist.
     */
    public static float FACING = 180f;

    // Anchor-local spot where Pickles is held.
    public static Vec3 LIES = new Vec3(0.250, -0.250, 0.420);

    /**
     * One camera setup plus the poses of Pickles and the giver. Every builder method mutates the
     * Shot and returns it, so shots can be declared as a single chained expression.
     */
    public static final class Shot {

        /**
         * Anchor-local points; frame() passes both through world() and aims the camera from eye
         * toward look.
         */
        public Vec3 eye, look;
        /**
         * Roll in degrees, passed to the camera angles event while this shot is current.
         */
        public float roll;
        /**
         * Field of view in degrees; width() swaps it in only when the event is based on the
         * configured FOV.
         */
        public float fov;

        /**
         * Giver's anchor-local position and yaw, used by drawPlayer as the first translation and
         * rotation.
         */
        public Vec3 actor = STAND;
        public float actorYaw = FACING;
        /**
         * Pickles' anchor-local offset. Every entry in shots overwrites it through him() or
         * held().
         */
        public Vec3 beast = Vec3.f_82478_;
        /**
         * Applied in drawPickles in the order yaw, pitch, roll, then uniform scale; pitch also
         * gets a small sway added.
         */
        public float beastYaw = 180f, beastPitch, beastRoll,
                beastScale = 1f;
        /**
         * Holds the integer shape given to him(), passed as a float to mesh.render as its pose
         * argument.
         */
        public float pose;
        /**
         * Flat arrays of 11 joints times 3 angles, indexed joint * 3 + axis. joints holds the
         * fixed bends; reach is added on top, scaled by reached() from 0 to 1.
         */
        public float[] joints = new float[11 * 3];
        public float[] reach = new float[11 * 3];
        /**
         * Ticks over which the reach blends in. Default 38 unless lasting() overrides it.
         */
        public float takeTicks = 38f;

        /**
         * Only the camera is set here; the model fields keep their defaults until the builder
         * methods change them.
         */
        Shot(double eyeX, double eyeY, double eyeZ,
             double lookX, double lookY, double lookZ,
             float roll, float fov) {
            eye = new Vec3(eyeX, eyeY, eyeZ);
            look = new Vec3(lookX, lookY, lookZ);
            this.roll = roll;
            this.fov = fov;
        }

        /**
         * shape is stored in the float field pose. scale is narrowed to float.
         */
        Shot him(double x, double y, double z, float yaw,
                 float pitch, float turn, double scale, int shape) {
            beast = new Vec3(x, y, z);
            beastYaw = yaw;
            beastPitch = pitch;
            beastRoll = turn;
            beastScale = (float) scale;
            pose = shape;
            return this;
        }

        /**
         * Reads LIES at the moment of the call, which happens during static initialisation of
         * shots. Places Pickles there with yaw 180, pitch 12, no roll and scale 1.
         */
        Shot held(int shape) {
            return him(LIES.f_82479_, LIES.f_82480_, LIES.f_82481_,
                    180f, 12f, 0f, 1.0, shape);
        }

        // Offering pose: fixed joint bends, plus a reach blended in over the take.
        Shot giving() {
            // Each bent() call overwrites the three angles of its joint, so giving() sets the
            // whole base pose no matter what was set before it.
            bent(0, 10, 0, 0); bent(7, -10, 0, 0);
            bent(9, -10, 0, 0); bent(2, 35, 12, 0);
            bent(5, -10, 0, 6); bent(6, -10, 0, 0);
            bent(3, 5, 0, -100); bent(4, -30, 0, 0);
            // Reach targets. For example, at full reach drawPlayer turns joint 3's x from 5 to 5 +
            // (-60) = -55 degrees, and joint 2's x from 35 to 25.
            reaching(2, 3, -10, -10); reaching(3, -60, 0, 0);
            reaching(4, -5, 0, 0); return this;
        }

        /**
         * Replaces the default 38-tick take. reached() divides by this value, so it must stay
         * positive.
         */
        Shot lasting(float ticks) { takeTicks = ticks; return this; }

        /**
         * Writes absolute values rather than adding to them; a later call for the same joint
         * replaces the earlier one.
         */
        Shot bent(int joint, float x, float y, float z) {
            joints[joint * 3] = x; joints[joint * 3 + 1] = y;
            joints[joint * 3 + 2] = z; return this;
        }

        /**
         * Same layout as bent(), but the values go into reach and are scaled by the blend factor
         * at draw time.
         */
        Shot reaching(int joint, float x, float y, float z) {
            reach[joint * 3] = x; reach[joint * 3 + 1] = y;
            reach[joint * 3 + 2] = z; return this;
        }
    }

    /**
     * Order must follow the shot constants. FEEDING and EYE keep the 38-tick take, and OWN moves
     * Pickles with him() to pitch 60 and scale 1.3 in shape 3 instead of the held spot.
     */
    public static Shot[] shots = {
            new Shot(0.950, 0.600, 0.100, 0.400, 1.000, 0.950,
                    10f, 62f).held(0).giving().lasting(80f),
            new Shot(0.500, 2.950, 0.300, 0.300, 0.800, 0.850,
                    -62f, 56f).held(1).giving().lasting(40f),
            new Shot(1.200, 0.350, 1.500, 0.300, 1.200, 0.750,
                    -10f, 66f).held(0).giving().lasting(40f),
            new Shot(0.470, 0.355, 0.542, 0.514, 1.291, 0.890,
                    -3f, 62f).held(0).giving().lasting(50f),
            new Shot(0.680, 0.680, 1.350, 0.210, 0.650, 0.610,
                    -24f, 31f).held(2).giving(),
            new Shot(0.500, 0.690, 1.310, 0.310, 0.850, 0.490,
                    -25f, 15f).held(2).giving(),
            new Shot(0.100, 1.620, 1.150, -0.050, 1.030, -0.280,
                    0f, 70f).him(0.000, 0.130, 0.140, 180f, 60f, 0f,
                    1.300, 3).giving() };

    // Start frame, shot index, and how many ticks into the reach the cut begins.
    private static final int[][] CUTS = {
            { 0, WIDE, 53 }, { 27, OVERHEAD, 0 }, { 66, SHOULDER, 0 },
            { 107, FRONT, 0 }, { 159, WIDE, 15 }, { 227, OVERHEAD, 0 },
            { 267, SHOULDER, 1 }, { 307, FRONT, 0 }, { 359, SHOULDER, 5 },
            { 395, FRONT, 0 }, { 441, WIDE, 15 }, { 493, FEEDING, 0 },
            { 578, EYE, 0 }, { 613, OWN, 0 } };

    // Burn spots on the mesh: 0-2 centre x/y/z, 3-4 start/end radius,
    // 5-6 start/end frame.
    public static float[][] burns = {
            { 0f, 0.550f, -0.080f, 0.080f, 0.260f, 0f, 490f },
            { -0.030f, 1.200f, -0.200f, 0.000f, 0.240f, 440f, 495f },
            { 0f, 0.950f, -0.600f, 0.100f, 0.300f, 470f, 500f },
            { 0f, 1.300f, 0.100f, 0.000f, 0.400f, 610f, 630f } };

    // Glowing eye: centre x/y/z, radius, start and full-brightness frames.
    public static float[] iris = { -0.080f, 1.080f, -0.300f, 0.100f, 470f, 500f };
    /**
     * Direction toward the fire in the giver's space, not unit length (about 0.99). drawPlayer
     * normalises it and turns it with the pose's normal matrix before Glow uses it.
     */
    public static float[] FIRE = { 0.300f, -0.500f, 0.800f };

    // Firelight: 0-2 colour, 3 glow strength, 4 shade on the side away from the fire.
    public static float[] FIRELIGHT = { 255f, 170f, 60f, 0.60f, 0.90f };

    // Chocolate in the hand: 0-2 x/y/z, 3-5 pitch/yaw/roll, 6 scale.
    public static float[] chocolate = { 0.130f, 0.040f, 0f, 0f, 90f, 90f, 0.400f };

    // Feeding arm: 0-2 start xyz, 3-5 end xyz, 6-7 and 8-9 start/end of the
    // two hand angles, 10 yaw, 11 roll, 12 reach duration in ticks.
    public static float[] feed = { -0.950f, -0.620f, -0.800f,
            -0.720f, -0.420f, -0.800f, 90f, 90f, 0f, 0f, -70f, 15f, 62f };
    // Fed bar: 0-1 start xy, 2 z, 3-4 end xy, 5-7 pitch/yaw/roll, 8 scale,
    // 9 age at which it is gone.
    public static float[] feedBar = { -0.234f, -0.224f, -1.000f,
            -0.183f, -0.190f, -20f, -25f, -16f, 0.600f, 59f };

    // Screen-space crumbs on a 480x270 grid: x, y, width, height,
    // start age, end age, x drift, y drift.
    private static final float[][] CRUMBS = {
            { 58f, 165f, 60f, 62f, 59f, 61.5f, 0f, 2f },
            { 165f, 120f, 58f, 72f, 59f, 62f, 0f, -5f },
            { 300f, 235f, 80f, 76f, 59f, 61.5f, 3f, 0f },
            { 325f, 175f, 105f, 100f, 60.5f, 62f, 15f, -8f },
            { 120f, 85f, 42f, 40f, 61f, 63f, 5f, 0f },
            { 175f, 85f, 52f, 50f, 61f, 64f, 5f, 5f },
            { 175f, 215f, 350f, 110f, 61f, 62f, 0f, 0f },
            { 30f, 150f, 70f, 66f, 62f, 63.5f, 20f, 3f },
            { 445f, 160f, 70f, 90f, 62f, 64f, 0f, 3f },
            { 435f, 40f, 80f, 76f, 62f, 63f, 0f, 0f },
            { 290f, 240f, 180f, 60f, 62f, 63f, 30f, 20f },
            { 130f, 130f, 70f, 100f, 63f, 65f, 40f, 10f },
            { 190f, 125f, 60f, 90f, 63f, 66f, 10f, 12f },
            { 340f, 250f, 60f, 40f, 65f, 67f, 0f, 4f },
            { 150f, 125f, 50f, 60f, 66f, 68f, 0f, 3f } };

    /**
     * Rim colour handed to Tinted, which forces every rim vertex to these channels at full alpha.
     */
    private static final int[] GOLD = { 0xFF, 0xDE, 0x1C };
    /**
     * Yaw and pitch per player UUID, recorded the first time lookSince() sees that player in a
     * run. begin() is the only place that clears it.
     */
    private static final Map<UUID, float[]> FIRST_LOOK
            = new HashMap<>();
    /**
     * Sound started by begin(). It is stopped when begin() runs again, or by tick() once the level
     * is gone or the clock is negative.
     */
    private static SoundInstance voice;
    /**
     * Camera type in use before the sequence. Being non-null means tick() has overridden it and
     * must put it back.
     */
    private static CameraType previous;
    /**
     * Rest-pose vertex positions, filled once on the first drawPickles call and kept across runs.
     */
    private static float[] restShape;

    /**
     * Static handlers and helpers only; never instantiated.
     */
    private sendoff() { }

    /**
     * Gate for every handler. The range ends at 726, after the last cut at 613, so the OWN shot
     * runs for 113 frames.
     */
    public static boolean active() {
        float frame = golden.clock();
        return frame >= 0f && frame < 726f
                && Minecraft.m_91087_().f_91074_ != null;
    }

    /**
     * Linear scan that keeps the last cut whose start is at or below frame, so CUTS must stay
     * sorted by start frame. Frames below 0 fall back to cut 0. Example: frame 300 passes 267 but
     * not 307, giving cut 6 (SHOULDER).
     */
    private static int cut(float frame) {
        int found = 0;
        for (int i = 0; i < CUTS.length; i++) {
            if (frame >= CUTS[i][0]) found = i;
        }
        return found;
    }

    /**
     * Called to start a run. It clears the per-run look record and the anchor so place() finds a
     * fresh spot, and stops any sound left from an earlier run.
     */
    static void begin(int tick) {
        Minecraft game = Minecraft.m_91087_();
        FIRST_LOOK.clear();
        anchor = null;
        if (voice != null) game.m_91106_().m_120399_(voice);
        voice = null;
        // Sound and the call just below happen only when the run starts at tick 40 or earlier, so
        // joining later stays silent.
        if (tick > 40) return;
        game.m_91397_().m_120186_();
        voice = SimpleSoundInstance.m_119755_(
                jerry.SENDOFF.get(), 1f, 1f);
        game.m_91106_().m_120367_(voice);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acts once per client tick, after the tick's own work.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        // While active, the camera type is recorded once and then forced to first person every
        // tick, so the view cannot be switched away.
        if (active()) {
            if (previous == null) {
                previous = game.f_91066_.m_92176_();
            }
            game.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            return;
        }
        // Leaving the range hands the camera back and forgets the anchor, so the next run places
        // it again.
        release(game);
        anchor = null;
        if (previous != null) {
            game.f_91066_.m_92157_(previous);
            previous = null;
        }
        // The sound keeps playing past frame 726 while a level is loaded and the clock is not
        // negative.
        if (game.f_91073_ == null || golden.clock() < 0f) {
            if (voice != null) game.m_91106_().m_120399_(voice);
            voice = null;
        }
    }

    /**
     * World position of the set, computed lazily by place(). It is null whenever the sequence is
     * inactive, and stage() and covers() do nothing while it is null.
     */
    private static Vec3 anchor;
    /**
     * Always a multiple of 90 degrees; see place().
     */
    private static float anchorYaw;
    private static float lensFov;

    /**
     * Returns true once an anchor exists; after that it is cached until tick() or begin() clears
     * it. It fails only when there is no giver or no level.
     */
    private static boolean place(Minecraft game) {
        if (anchor != null) return true;
        AbstractClientPlayer giver = giver(game);
        if (giver == null || game.f_91073_ == null) return false;

        // Anchor on the nearest Pickles performer, or on a spot ahead of the giver.
        performer pickles = null;
        // Starts at 1600, the square of the 40-block search box, so only performers inside that
        // reach can win; the distance call is compared as a squared value.
        double nearest = 1600.0;
        // Same kind() == 2 test as covers(), so the performer that anchors the set is also one the
        // sequence draws itself.
        for (performer actor : game.f_91073_.m_6443_(performer.class,
                giver.m_20191_().m_82400_(40.0),
                candidate -> candidate.kind() == performer.PICKLES)) {
            double far = actor.m_20280_(giver);
            if (far < nearest) {
                nearest = far;
                pickles = actor;
            }
        }

        Vec3 center;
        if (pickles != null) {
            center = pickles.m_20182_();
        } else {
            // With no performer nearby, the set is centred 1.2 blocks ahead of the giver along
            // their yaw, with pitch ignored.
            Vec3 ahead = Vec3.m_82498_(0f, giver.m_146908_())
                    .m_82490_(1.2);
            center = giver.m_20182_().m_82549_(ahead);
        }

        // Turn the anchor toward the giver, snapped to a quarter turn.
        Vec3 toward = giver.m_20182_().m_82546_(center)
                .m_82542_(1.0, 0.0, 1.0);
        // If the giver stands exactly on the centre, the horizontal direction has no length, so
        // the direction opposite the giver's facing is used instead.
        if (toward.m_82556_() < 0.0001) {
            toward = Vec3.m_82498_(0f,
                    giver.m_146908_() + 180f);
        }

        anchor = center;
        // Snaps the bearing to the nearest quarter turn. Example: toward (1, 0, 1) gives atan2 45
        // degrees, 45 / 90 = 0.5, Math.round gives 1, so the yaw is 90.
        anchorYaw = (float) Math.round(Math.toDegrees(
                Math.atan2(toward.f_82479_, toward.f_82481_)) / 90.0) * 90f;
        return true;
    }

    /**
     * Turns an anchor-local point by anchorYaw about the vertical axis and adds anchor. Requires
     * place() to have succeeded. Example: with yaw 90, c = 0 and s = 1, so local (1, 0, 0) becomes
     * anchor + (0, 0, -1).
     */
    private static Vec3 world(Vec3 local) {
        double turn = Math.toRadians(anchorYaw);
        double c = Math.cos(turn), s = Math.sin(turn);
        return anchor.m_82520_(
                local.f_82479_ * c + local.f_82481_ * s,
                local.f_82480_,
                -local.f_82479_ * s + local.f_82481_ * c);
    }

    /**
     * Camera body created here but never added to the level by this code; it exists only to be set
     * as the camera entity.
     */
    private static Marker lens;

    private static Marker lens(Level level) {
        // Rebuilt whenever the level changes, so a Marker from an old level is never reused.
        if (lens == null || lens.m_9236_() != level) {
            lens = new Marker(EntityType.f_147036_, level) {
                @Override protected float m_6380_(
                        Pose pose, EntityDimensions size) {
                    // Eye height of 1.62, matching frame(), which sets the feet 1.62 below the
                    // shot's eye point.
                    return 1.62f;
                }
            };
        }
        return lens;
    }

    /**
     * Clearing lensAngles stops angles() from overriding. The camera goes back to the local player
     * only if the lens currently holds it, so other camera changes are left alone.
     */
    private static void release(Minecraft game) {
        lensAngles = null;
        if (lens != null && game.m_91288_() == lens
                && game.f_91074_ != null) {
            game.m_91118_(game.f_91074_);
        }
    }

    /**
     * Runs at the start of the render tick so the camera is in place before the level is drawn for
     * this frame.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;

        // Move the camera entity into place before the level renders.
        Minecraft game = Minecraft.m_91087_();
        // Any missing precondition returns the normal camera for the frame.
        if (!active() || game.f_91073_ == null || game.f_91074_ == null
                || !place(game)) {
            release(game); return;
        }
        float clock = golden.clock();
        int shot = CUTS[cut(clock)][1];
        Shot view = shots[shot];
        // The OWN shot is a first-person view only for the giver; other watching players get their
        // normal camera for that cut.
        if (shot == OWN && game.f_91074_ != giver(game)) {
            release(game); return;
        }
        Vec3 eye = world(view.eye);
        Vec3 aim = world(view.look).m_82546_(eye);
        // Yaw 0 faces +z and grows toward -x. Example: aim (0, 0, 1) gives yaw 0, and aim (-1, 0,
        // 0) gives atan2(1, 0) = 90.
        float yaw = (float) Math.toDegrees(
                Math.atan2(-aim.f_82479_, aim.f_82481_));
        // Pitch is negated, so looking up gives a negative pitch. Example: aim (0, 1, 1) gives
        // -45.
        float pitch = (float) -Math.toDegrees(
                Math.atan2(aim.f_82480_, aim.m_165924_()));

        if (shot == OWN) {
            // The giver may look around a little from where they started.
            float[] moved = lookSince(game.f_91074_, event.renderTickTime);
            yaw += moved[0];
            pitch += moved[1];
        }

        // lens() is asked for the current level every frame, which is how the Marker is replaced
        // after a level change.
        Marker camera = lens(game.f_91073_);
        // Setting the previous-position fields equal to the new position leaves partial-tick
        // interpolation nothing to blend, so the camera jumps cleanly on each cut instead of
        // sliding.
        double feet = eye.f_82480_ - 1.62;
        camera.m_6034_(eye.f_82479_, feet, eye.f_82481_);
        camera.f_19854_ = camera.f_19790_ = eye.f_82479_;
        camera.f_19855_ = camera.f_19791_ = feet;
        camera.f_19856_ = camera.f_19792_ = eye.f_82481_;
        // The previous yaw and pitch are matched for the same reason, so rotation is not
        // interpolated between cuts.
        camera.m_146922_(yaw); camera.f_19859_ = yaw;
        camera.m_146926_(pitch); camera.f_19860_ = pitch;

        // Stored for angles() and width(), which run later in the same frame.
        lensAngles = new float[] { yaw, pitch, view.roll };
        lensFov = view.fov;
        // The camera entity is switched only when it changes, not re-set every frame.
        if (game.m_91288_() != camera) game.m_91118_(camera);
    }

    private static float[] lensAngles;

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        // Overrides only while the lens is the camera, so after release() the player's own angles
        // return.
        if (lensAngles == null || lens == null) return;
        if (Minecraft.m_91087_().m_91288_() != lens) return;
        event.setYaw(lensAngles[0]);
        event.setPitch(lensAngles[1]);
        event.setRoll(lensAngles[2]);
    }

    @SubscribeEvent
    public static void width(ViewportEvent.ComputeFov event) {
        // Skipped when the event is not based on the configured FOV, leaving such FOV changes
        // untouched.
        if (lens == null || Minecraft.m_91087_().m_91288_()
                != lens || !event.usedConfiguredFov()) return;
        event.setFOV(lensFov);
    }

    // Freeze player movement while the sequence plays.
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Zeroing the input each update keeps the giver in place even while keys are held.
        if (!active()) return;
        Input input = event.getInput();
        // Both movement axes and all five boolean input flags are cleared.
        input.f_108566_ = 0f;
        input.f_108567_ = 0f;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
    }

    /**
     * Cancels attack, use and pick-block key actions while active.
     */
    @SubscribeEvent
    public static void hands(
            InputEvent.InteractionKeyMappingTriggered event) {
        if (active()) event.setCanceled(true);
    }

    /**
     * Cancelling before drawing hides the whole HUD in every cut except OWN.
     */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Pre event) {
        if (!active()) return;
        float frame = golden.clock();
        // The HUD shows only during the giver's own view.
        if (CUTS[cut(frame)][1] != OWN) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hudWash(RenderGuiEvent.Post event) {
        if (!active()) return;
        float clock = golden.clock();
        if (CUTS[cut(clock)][1] != OWN) return;
        // Fades the bottom-centre band from wash 0.45 to 1.0 and caps it at 0.72. Example: wash
        // 1.0 gives 0.72, and an alpha of round(183.6) = 184.
        float amount = Mth.m_14036_(
                (golden.wash(clock) - 0.45f) / 0.55f, 0f, 1f) * 0.72f;
        Window window = Minecraft.m_91087_().m_91268_();
        int height = window.m_85446_();
        int middle = window.m_85445_() / 2;
        // A 184-pixel-wide, 40-pixel-tall white band at the bottom centre, with the computed alpha
        // in the top byte.
        event.getGuiGraphics().m_280509_(middle - 92, height - 40,
                middle + 92, height,
                (Math.round(amount * 255f) << 24) | 0xFFFFFF);
    }

    /**
     * Hides the vanilla first-person hand; the OWN shot draws its own arm through drawArm.
     */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (active()) event.setCanceled(true);
    }

    /**
     * Cancels the giver's usual model so the posed copy from drawPlayer is the only one seen.
     */
    @SubscribeEvent
    public static void stand(
            RenderLivingEvent.Pre<?, ?> event) {
        if (!active() || anchor == null) return;
        if (event.getEntity() != giver(Minecraft.m_91087_())) return;
        event.setCanceled(true);
    }

    // True for entities near the anchor that the sequence draws itself.
    static boolean covers(Entity entity) {
        // Inactive or unplaced, nothing is covered.
        if (!active() || anchor == null) return false;
        // Only within 10 blocks of the anchor, since 100 is the squared distance.
        if (entity.m_20238_(anchor) > 100.0) return false;
        // Covers every decoy, but only performers whose kind() is 2.
        return entity instanceof decoy
                || entity instanceof performer actor
                && actor.kind() == performer.PICKLES;
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // Both stages below rely on anchor, because onSet() translates by it.
        if (!active() || anchor == null) return;
        Minecraft game = Minecraft.m_91087_();
        float frame = golden.clock();
        float partial = event.getPartialTick();
        int cut = cut(frame);
        int shot = CUTS[cut][1];
        Shot view = shots[shot];
        // Frames since the current cut began; drawFeeding and drawCrumbs time themselves by it.
        float age = frame - CUTS[cut][0];
        MultiBufferSource.BufferSource buffers
                = game.m_91269_().m_110104_();
        AbstractClientPlayer giver = giver(game);

        // For every shot but OWN, the set is drawn among the level's entities, so the world's
        // depth hides it correctly.
        if (event.getStage() == RenderLevelStageEvent.Stage
                .AFTER_ENTITIES) {
            if (shot == OWN) return;
            // onSet() pushes the pose stack; the pop at the end of this branch balances it.
            PoseStack pose = onSet(event);
            drawPickles(pose, buffers, frame, view);
            // Pickles is flushed before the giver is drawn, and again afterwards, so the next draw
            // starts from an empty buffer.
            buffers.m_109911_();
            // The giver is left out of FEEDING and EYE, which show no actor at all.
            if (giver != null && shot != FEEDING && shot != EYE) {
                drawPlayer(game, giver, pose, buffers, frame, view);
            }
            buffers.m_109911_();
            pose.m_85849_();
            return;
        }

        // After the level, only OWN and FEEDING draw anything more.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || shot != OWN && shot != FEEDING) return;

        // The feeding and last shots draw over the finished level.
        Matrix4f lensMatrix = new Matrix4f(RenderSystem.getProjectionMatrix());
        PoseStack modelView = RenderSystem.getModelViewStack();
        // An identity model-view is pushed so the overlays ignore the camera's view rotation; it
        // is popped and reapplied at the end.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();

        // In OWN the wash is drawn first, so the set is drawn on top of a brightened world. The
        // lens projection must be restored because wash() replaces it.
        if (shot == OWN) {
            float light = golden.wash(frame);
            if (light > 0f) {
                wash(light);
                RenderSystem.setProjectionMatrix(
                        lensMatrix, VertexSorting.f_276450_);
            }
            PoseStack pose = onSet(event);
            drawPickles(pose, buffers, frame, view);
            buffers.m_109911_();
            // The giver's model is drawn only for other viewers; the giver sees their own arm
            // instead.
            if (giver != null && giver != game.f_91074_) {
                drawPlayer(game, giver, pose, buffers, frame, view);
            }
            buffers.m_109911_();
            pose.m_85849_();
            if (game.f_91074_ == giver) {
                // Clearing depth lets the arm draw over everything already on screen.
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT,
                        Minecraft.f_91002_);
                // The arm sits at a fixed first-person offset, with swing taken from the player's
                // current attack swing progress.
                drawArm(game, buffers, game.f_91074_, 0.64f, -0.60f, -0.72f,
                        game.f_91074_.m_21324_(partial), 0f);
                buffers.m_109911_();
            }
            // A later, stronger wash over everything drawn above.
            float late = Mth.m_14036_((light - 0.36f) / 0.64f, 0f, 1f);
            // late maps light 0.36 to 0 and 1.0 to 1; for example light 0.68 gives 0.5. It is
            // drawn over the set and the arm, so a strong light finally washes them out too.
            if (late > 0f) {
                wash(late);
                RenderSystem.setProjectionMatrix(
                        lensMatrix, VertexSorting.f_276450_);
            }
        } else {
            // The feeding overlay clears depth and uses a projection built with a fixed 50 instead
            // of the shot's lens setting, so the arm and bar keep one size on screen.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.setProjectionMatrix(
                    game.f_91063_.m_253088_(50.0),
                    VertexSorting.f_276450_);
            drawFeeding(game, buffers, age);
            buffers.m_109911_();
            // Crumbs leave an identity projection behind; the next line puts the lens projection
            // back.
            drawCrumbs(age);

            RenderSystem.setProjectionMatrix(lensMatrix,
                    VertexSorting.f_276450_);
        }
        modelView.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Pushes without popping, so each caller must pop once. The translation is the anchor relative
     * to the camera, because level rendering works in camera-relative coordinates.
     */
    private static PoseStack onSet(RenderLevelStageEvent event) {
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85836_();
        pose.m_85837_(anchor.f_82479_ - camera.f_82479_,
                anchor.f_82480_ - camera.f_82480_,
                anchor.f_82481_ - camera.f_82481_);
        // Rotates by the same snapped yaw world() uses, so anchor-local model offsets line up with
        // the camera shots.
        pose.m_252781_(Axis.f_252436_.m_252977_(anchorYaw));
        return pose;
    }

    private static void wash(float amount) {
        // Red and green rise linearly while blue follows the fourth power. Example: amount 0.5
        // gives 128 for red and green but round(0.0625 * 255) = 16 for blue.
        int level = Math.round(amount * 255f);
        // Blue rises slower than red and green, so the wash starts warm.
        int blue = Math.round(amount * amount * amount * amount * 255f);
        // An identity projection makes the quad's corners at -1 and 1 cover the whole screen.
        // Callers must restore their projection afterwards.
        RenderSystem.setProjectionMatrix(
                new Matrix4f(), VertexSorting.f_276633_);
        // No depth test or depth writes, so the quad covers everything without hiding what is
        // drawn later.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Additive blending (ONE, ONE) brightens the image instead of covering it.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        builder.m_5483_(-1.0, -1.0, 0.0)
                .m_6122_(level, level, blue, 255).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0)
                .m_6122_(level, level, blue, 255).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0)
                .m_6122_(level, level, blue, 255).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0)
                .m_6122_(level, level, blue, 255).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // Blend and depth state go back to the defaults the rest of rendering expects.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    // How far the player has turned since first asked in this sequence, clamped.
    private static float[] lookSince(
            AbstractClientPlayer who, float partial) {
        // Interpolated angles for the current render tick.
        float yaw = who.m_5675_(partial);
        float pitch = who.m_5686_(partial);
        // The first call per player in a run records the angles; every later call measures against
        // them.
        float[] first = FIRST_LOOK.computeIfAbsent(who.m_20148_(),
                id -> new float[] { yaw, pitch });
        // The yaw difference is wrapped so crossing ±180 counts as a small turn, then limited to
        // ±60; pitch is limited to ±40. Example: first yaw 170, now -170, difference -340 wraps to
        // 20.
        return new float[] {
                Mth.m_14036_(Mth.m_14177_(yaw - first[0]), -60f, 60f),
                Mth.m_14036_(pitch - first[1], -40f, 40f) };
    }

    private static void drawPickles(PoseStack pose,
            MultiBufferSource buffers, float frame, Shot view) {
        // The mesh and skin are looked up on every call.
        choreography mesh = choreography.get(CLIP);
        ResourceLocation skin = assets.texture("entity/pickles");
        // Filled once: with 200000 floats it holds 66666 vertices of three coordinates each.
        if (restShape == null) {
            // Record the mesh's vertex positions in the rest pose once.
            restShape = new float[200000];
            // Rendering into Blank, wrapped in Tinted, discards the geometry; the vertex callback
            // captures each index's position in pose 4 with an identity transform.
            mesh.render(new PoseStack(), new Tinted(new Blank(), 0, 0, 0),
                    4f, 15728880, (index, vertex) -> {
                        restShape[index * 3] = vertex[0];
                        restShape[index * 3 + 1] = vertex[1];
                        restShape[index * 3 + 2] = vertex[2];
                    });
        }
        // Pushed here and popped at the end, so the caller's onSet transform is left as it was.
        pose.m_85836_();
        pose.m_85837_(view.beast.f_82479_, view.beast.f_82480_, view.beast.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(view.beastYaw));
        // Adds a slow pitch sway of ±0.7 degrees driven by frame.
        pose.m_252781_(Axis.f_252529_.m_252977_(
                view.beastPitch + Mth.m_14031_(frame * 0.05f) * 0.7f));
        pose.m_252781_(Axis.f_252403_.m_252977_(view.beastRoll));
        pose.m_85841_(view.beastScale, view.beastScale, view.beastScale);

        // Each Scorch is passed both as the consumer and as the per-vertex callback, so it can
        // look up each vertex's rest position by index and colour it in its own pass.
        Scorch colour = new Scorch(buffers.m_6299_(
                RenderType.m_110458_(skin)), frame, 0);
        mesh.render(pose, colour, view.pose, 15728880,
                colour);
        Scorch fire = new Scorch(buffers.m_6299_(
                RenderType.m_110488_(skin)), frame, 1);
        mesh.render(pose, fire, view.pose, 15728880, fire);
        // The eye pass starts at iris[4]; before that frame the eye is not drawn at all.
        if (frame >= iris[4]) {
            Scorch eye = new Scorch(buffers.m_6299_(
                    RenderType.m_110488_(skin)), frame, 2);
            mesh.render(pose, eye, view.pose, 15728880, eye);
            // The eye pass is drawn a second time.
            mesh.render(pose, eye, view.pose, 15728880, eye);
        }

        // Thin gold outline, then the default rim width again.
        choreography.rimWidth = 0.0045f;
        // rimWidth is a shared static: set thin just before this rim and put back to 0.022 after,
        // so other rim drawing keeps the wider value.
        mesh.renderRim(pose, new Tinted(buffers.m_6299_(
                RenderType.m_110446_(
                        assets.texture("effect/ritual_white"))),
                GOLD[0], GOLD[1], GOLD[2]), view.pose);
        choreography.rimWidth = 0.022f;
        pose.m_85849_();
    }

    private static AbstractClientPlayer giver(Minecraft game) {
        if (game.f_91073_ == null) return null;
        // The giver is the player whose UUID golden.giver() returns, if that entity is a client
        // player in this level; otherwise it falls back to the local player.
        UUID id = golden.giver();
        return id != null
                && game.f_91073_.m_46003_(id)
                instanceof AbstractClientPlayer found
                ? found : game.f_91074_;
    }

    private static void drawPlayer(Minecraft game,
            AbstractClientPlayer actor, PoseStack pose,
            MultiBufferSource buffers, float frame, Shot view) {
        // The joint angles are cloned so sway and reach are not added into the shared Shot arrays,
        // which would otherwise build up frame after frame.
        float[] joints = view.joints.clone();
        // Indices 3, 6 and 12 are the x angles of joints 1, 2 and 4, each given its own slow sine
        // sway.
        joints[3] += Mth.m_14031_(frame * 0.05f) * 0.8f;
        joints[6] += Mth.m_14031_(frame * 0.07f) * 1.2f;
        joints[12] += Mth.m_14031_(frame * 0.06f) * 1.5f;
        // One blend factor scales every reach angle, so the whole offering moves as one.
        float reached = reached(frame, view);
        for (int i = 0; i < joints.length; i++) {
            joints[i] += view.reach[i] * reached;
        }
        // The chocolate stays in hand until the FEEDING cut starts at frame 493 (CUTS[11]).
        boolean holding = frame < CUTS[11][0];
        // Picks the slim arm model when the skin model reports "slim".
        boolean slim = "slim".equals(actor.m_108564_());
        pose.m_85836_();
        pose.m_85837_(view.actor.f_82479_, view.actor.f_82480_, view.actor.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(view.actorYaw));
        // Fire direction in the pose's space.
        Vector3f fire = pose.m_85850_().m_252943_().transform(new Vector3f(
                sendoff.FIRE[0], sendoff.FIRE[1], sendoff.FIRE[2])
                .normalize());
        // The first pass shades the skin by facing toward the fire. It is flushed before the
        // second pass so the firelight layer draws on top of it.
        marionette.player(pose, new Glow(buffers.m_6299_(
                RenderType.m_110473_(actor.m_108560_())), fire, false),
                slim, joints, 15728880, null);
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.m_109911_();
        }
        // Second pass adds the firelight; the hand may hold the chocolate.
        marionette.player(pose, new Glow(buffers.m_6299_(
                RenderType.m_110488_(actor.m_108560_())),
                fire, true), slim, joints, 15728880,
                holding ? hand -> {
                    // Offsets, rotates and scales within the hand's space using the chocolate
                    // array: position, pitch, yaw, roll, then uniform scale.
                    hand.m_252880_(chocolate[0], chocolate[1], chocolate[2]);
                    hand.m_252781_(Axis.f_252529_.m_252977_(chocolate[3]));
                    hand.m_252781_(Axis.f_252436_.m_252977_(chocolate[4]));
                    hand.m_252781_(Axis.f_252403_.m_252977_(chocolate[5]));
                    hand.m_85841_(chocolate[6], chocolate[6], chocolate[6]);
                    // The item is drawn at full brightness with no overlay.
                    game.m_91291_().m_269491_(actor,
                            new ItemStack(jerry.DARKEST_CHOCOLATE.get()),
                            ItemDisplayContext.NONE, false, hand, buffers,
                            game.f_91073_, 15728880,
                            OverlayTexture.f_118083_, 0);
                } : null);
        pose.m_85849_();
    }

    // First-person right arm with the vanilla swing motion.
    private static void drawArm(Minecraft game, MultiBufferSource buffers,
            AbstractClientPlayer viewer, float x, float y, float z,
            float swing, float turn) {
        // A fresh pose stack, so the arm is placed in view space with the identity model-view that
        // stage() set.
        PoseStack hand = new PoseStack();
        hand.m_252781_(Axis.f_252403_.m_252977_(turn));
        // Using the square root of swing makes the sideways and rotation terms move early in the
        // swing. At swing 0 every sine term is 0, leaving the offset at (x, y, z).
        float root = Mth.m_14116_(swing);
        hand.m_252880_(x - 0.3f * Mth.m_14031_(root * 3.1415927f),
                y + 0.4f * Mth.m_14031_(root * 6.2831855f),
                z - 0.4f * Mth.m_14031_(swing * 3.1415927f));
        hand.m_252781_(Axis.f_252436_.m_252977_(45f));
        hand.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14031_(root * 3.1415927f) * 70f));
        hand.m_252781_(Axis.f_252403_.m_252977_(
                Mth.m_14031_(swing * swing * 3.1415927f) * -20f));
        // The fixed moves and turns below bring the arm into the same pose the vanilla
        // first-person arm uses before drawing.
        hand.m_85837_(-1.0, 3.6, 3.5);
        hand.m_252781_(Axis.f_252403_.m_252977_(120f));
        hand.m_252781_(Axis.f_252529_.m_252977_(200f));
        hand.m_252781_(Axis.f_252436_.m_252977_(-135f));
        hand.m_85837_(5.6, 0.0, 0.0);
        // The right hand is drawn only when the viewer's renderer is a PlayerRenderer.
        if (game.m_91290_().m_114382_(viewer)
                instanceof PlayerRenderer renderer) {
            renderer.m_117770_(hand, buffers,
                    15728880, viewer);
        }
    }

    private static float ease(float value) {
        // Smootherstep on the clamped input: 6t^5 - 15t^4 + 10t^3, flat at both ends. Example: t =
        // 0.5 gives 0.5.
        float t = Mth.m_14036_(value, 0f, 1f);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static float reached(float frame, Shot view) {
        // Timed from the start of the current cut, plus that cut's head start from CUTS.
        int cut = cut(frame);
        float local = frame - CUTS[cut][0];
        // Example: the cut at 159 has head start 15 and WIDE takes 80 ticks, so at frame 179, t =
        // (20 + 15) / 80 = 0.4375.
        float t = Mth.m_14036_((local + CUTS[cut][2]) / view.takeTicks,
                0f, 1f);
        // Smoothstep: t = 0.4375 gives 0.1914 * 2.125, about 0.407.
        return t * t * (3f - 2f * t);
    }

    private static void drawFeeding(Minecraft game,
            MultiBufferSource buffers, float age) {
        // Uses the giver's skin and model, whoever is watching.
        AbstractClientPlayer viewer = giver(game);
        if (viewer == null) return;

        // Ease the arm out toward the camera.
        float reach = Mth.m_14036_(age / feed[12], 0f, 1f);
        // Ease-out: fast at first, then settling. Example: at age 31 of 62 the input 0.5 becomes
        // 0.75.
        reach = reach * (2f - reach);
        PoseStack arm = new PoseStack();
        // Each coordinate moves from its start to its end value in feed, with a tiny vertical bob
        // added to y.
        arm.m_252880_(
                Mth.m_14179_(reach, feed[0], feed[3]),
                Mth.m_14179_(reach, feed[1], feed[4])
                        + Mth.m_14031_(age * 0.11f) * 0.003f,
                Mth.m_14179_(reach, feed[2], feed[5]));
        // Roll, then yaw.
        arm.m_252781_(Axis.f_252403_.m_252977_(feed[11]));
        // The hand angles are then passed to marionette.hand, blended between their start and end
        // values by the same reach.
        arm.m_252781_(Axis.f_252436_.m_252977_(feed[10]));
        marionette.hand(arm, buffers.m_6299_(RenderType.m_110473_(
                viewer.m_108560_())),
                "slim".equals(viewer.m_108564_()),
                Mth.m_14179_(reach, feed[6], feed[7]),
                Mth.m_14179_(reach, feed[8], feed[9]),
                15728880, null);

        // The bar disappears at age 59, the age at which the first crumbs appear.
        if (age >= feedBar[9]) return;
        // The bar drifts between its start and end points from age 12 to 37.
        float drift = Mth.m_14036_((age - 12f) / 25f, 0f, 1f);
        PoseStack bar = new PoseStack();
        // y also starts 0.35 lower and rises in through ease(age / 10).
        bar.m_252880_(
                Mth.m_14179_(drift, feedBar[0], feedBar[3]),
                Mth.m_14179_(drift, feedBar[1], feedBar[4])
                        - (1f - ease(age / 10f)) * 0.35f,
                feedBar[2]);
        // The bar rises in over the first ten ticks while it drifts across.
        bar.m_252781_(Axis.f_252529_.m_252977_(feedBar[5]));
        bar.m_252781_(Axis.f_252436_.m_252977_(feedBar[6]));
        bar.m_252781_(Axis.f_252403_.m_252977_(feedBar[7]));
        bar.m_85841_(feedBar[8], feedBar[8], feedBar[8]);
        game.m_91291_().m_269491_(viewer,
                new ItemStack(jerry.DARKEST_CHOCOLATE.get()),
                ItemDisplayContext.NONE, false, bar, buffers, game.f_91073_,
                15728880, OverlayTexture.f_118083_, 0);
    }

    // Crumbs drawn as flat quads in screen space.
    private static void drawCrumbs(float age) {
        // Returns without touching render state when no crumb is visible at this age.
        boolean any = false;
        for (float[] crumb : CRUMBS) {
            any |= age >= crumb[4] && age < crumb[5];
        }
        if (!any) return;

        // Identity projection, so the quad corners below are given directly in clip space.
        RenderSystem.setProjectionMatrix(new Matrix4f(),
                VertexSorting.f_276633_);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85815_);
        // Only crumbs whose age window contains age are drawn.
        for (float[] crumb : CRUMBS) {
            if (age < crumb[4] || age >= crumb[5]) continue;
            // Each crumb drifts linearly from its start point. Example: the first crumb at age 60
            // sits at (58, 167).
            float x = crumb[0] + crumb[6] * (age - crumb[4]);
            float y = crumb[1] + crumb[7] * (age - crumb[4]);
            // Grid x 0 to 480 maps to -1 to 1; for example x 240 is the centre and 58 - 30 = 28
            // gives about -0.883.
            float left = (x - crumb[2] / 2f) / 240f - 1f;
            float right = (x + crumb[2] / 2f) / 240f - 1f;
            // Grid y grows downward, so it is flipped: y 0 maps to 1 and y 270 to -1.
            float top = 1f - (y - crumb[3] / 2f) / 135f;
            float bottom = 1f - (y + crumb[3] / 2f) / 135f;
            // Every crumb uses the same fixed colour at full alpha.
            int r = 58, g = 34, b = 8;
            builder.m_5483_(left, bottom, 0.0).m_6122_(r, g, b, 255).m_5752_();
            builder.m_5483_(right, bottom, 0.0).m_6122_(r, g, b, 255).m_5752_();
            builder.m_5483_(right, top, 0.0).m_6122_(r, g, b, 255).m_5752_();
            builder.m_5483_(left, top, 0.0).m_6122_(r, g, b, 255).m_5752_();
        }
        Tesselator.m_85913_().m_85914_();
        // Only the depth test is restored; the caller puts the projection back.
        RenderSystem.enableDepthTest();
    }

    // Colours the mesh from its rest-pose position: pass 0 is the burnt base,
    // pass 1 the glowing burns, pass 2 the glowing eye.
    private static final class Scorch
            implements VertexConsumer, vertices {
        /**
         * Positions, texture coordinates, overlay, light and normals go straight through; only the
         * colour call is changed.
         */
        private final VertexConsumer delegate;
        private final float frame;
        private final int pass;
        /**
         * Rest-pose position of the vertex being written, set by apply() from restShape by index.
         */
        private float x, y, z;

        Scorch(VertexConsumer delegate, float frame, int pass) {
            this.delegate = delegate;
            this.frame = frame;
            this.pass = pass;
        }

        @Override
        public void apply(int index, float[] vertex) {
            // restShape must already hold this index; drawPickles fills it before any Scorch is
            // used.
            x = restShape[index * 3];
            y = restShape[index * 3 + 1];
            z = restShape[index * 3 + 2];
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // The eye pass glows by distance from the iris centre and fades in between iris[4] and
            // iris[5]. Example: distance 0.05 with radius 0.1 gives 0.9, halved at frame 485, so
            // lit = 0.45 and the colour is (115, 90, 36).
            if (pass == 2) {
                float dx = x - iris[0], dy = y - iris[1], dz = z - iris[2];
                float lit = Mth.m_14036_(1.80f * (1f
                        - Mth.m_14116_(dx * dx + dy * dy + dz * dz) / iris[3]),
                        0f, 1f) * Mth.m_14036_(
                        (frame - iris[4]) / (iris[5] - iris[4]), 0f, 1f);
                delegate.m_6122_(Math.round(255f * lit),
                        Math.round(200f * lit),
                        Math.round(80f * lit), 255);
                return this;
            }
            // Overall heat rises from frame 613; each burn grows over its frames.
            float heat = Mth.m_14036_((frame - 613f) / 60f, 0f, 1f) * 0.40f;
            // A vertex's heat is the highest among the baseline and every burn that has started.
            for (float[] burn : burns) {
                // Computed before the start check. Math.max(1, …) keeps a zero-length span from
                // dividing by zero.
                float grown = Mth.m_14036_((frame - burn[5])
                        / Math.max(1f, burn[6] - burn[5]), 0f, 1f);
                if (frame < burn[5]) continue;
                // The radius grows linearly from its start to its end value over the burn's
                // frames.
                float radius = Mth.m_14179_(grown, burn[3], burn[4]);
                float dx = x - burn[0], dy = y - burn[1], dz = z - burn[2];
                float far = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
                // Heat reaches 1 within 37.5% of the radius from the centre, because of the 1.6
                // factor, and 0 at the edge.
                heat = Math.max(heat, Mth.m_14036_(
                        1.6f * (1f - far / Math.max(radius, 0.001f)), 0f, 1f));
            }
            // The base pass fades from white to (255, 180, 50) as heat goes from 0 to 1; the
            // incoming colour is ignored.
            if (pass == 0) {
                delegate.m_6122_(255,
                        Math.round(255f - 75f * heat),
                        Math.round(255f - 205f * heat), 255);
            } else {
                // The glow pass is black where cold and (215, 135, 10) at full heat.
                delegate.m_6122_(Math.round(215f * heat),
                        Math.round(135f * heat),
                        Math.round(10f * heat), 255);
            }
            return this;
        }

        /**
         * The remaining vertex calls pass through unchanged.
         */
        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v); return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v); return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v); return this;
        }

        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) {
            delegate.m_5601_(nx, ny, nz); return this;
        }

        @Override public void m_5752_() { delegate.m_5752_(); }

        @Override public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /**
     * Stores every attribute and writes the whole vertex only when it ends, because the colour
     * depends on the normal, which may arrive after the colour.
     */
    private static final class Glow implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Vector3f fire;
        private final boolean glow;
        /**
         * Buffered values for the current vertex; each setter overwrites them, and m_5752_ sends
         * them on.
         */
        private double x, y, z;
        private int red, green, blue, alpha, overlayU, overlayV, lightU, lightV;
        private float u, v, nx, ny, nz;

        Glow(VertexConsumer delegate, Vector3f fire, boolean glow) {
            this.delegate = delegate;
            this.fire = fire;
            this.glow = glow;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x; this.y = y; this.z = z; return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            red = r; green = g; blue = b; alpha = a; return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            this.u = u; this.v = v; return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            overlayU = u; overlayV = v; return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            lightU = u; lightV = v; return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x; ny = y; nz = z; return this;
        }

        @Override public void m_5752_() {
            // Shade by how much the normal faces the fire.
            float facing = Math.max(0f, nx * fire.x + ny * fire.y + nz * fire.z);
            // The exponent 1.3 narrows the lit side. Example: facing 0.5 gives about 0.41.
            float lit = (float) Math.pow(facing, 1.3);
            int r, g, b;
            // The glow pass ignores the skin colour: the full firelight colour times strength 0.6
            // gives (153, 102, 36) where lit is 1.
            if (glow) {
                r = Math.round(FIRELIGHT[0] * FIRELIGHT[3] * lit);
                g = Math.round(FIRELIGHT[1] * FIRELIGHT[3] * lit);
                b = Math.round(FIRELIGHT[2] * FIRELIGHT[3] * lit);
            } else {
                // The base pass keeps at least 90% of the colour on the side away from the fire,
                // reaching 100% where the normal faces it.
                float shade = FIRELIGHT[4]
                        + (1f - FIRELIGHT[4]) * facing;
                r = Math.round(red * shade);
                // Green and blue are cut a little further, warming the base pass everywhere.
                g = Math.round(green * shade * 0.93f);
                b = Math.round(blue * shade * 0.82f);
            }
            // Every buffered attribute is sent to the delegate, with the new colour, before the
            // vertex ends.
            delegate.m_5483_(x, y, z).m_6122_(r, g, b, alpha).m_7421_(u, v)
                    .m_7122_(overlayU, overlayV).m_7120_(lightU, lightV)
                    .m_5601_(nx, ny, nz);
            delegate.m_5752_();
        }

        @Override public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /**
     * Accepts and drops everything; drawPickles renders into it only to capture rest-pose
     * positions.
     */
    private static final class Blank implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) { return this; }

        @Override public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) { return this; }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override public void m_5752_() { }

        @Override public void m_7404_(int r, int g, int b, int a) { }

        @Override public void m_141991_() { }
    }

    /**
     * Forwards all vertex data but replaces every colour with the fixed channels at alpha 255.
     */
    private record Tinted(VertexConsumer delegate,
                          int red, int green, int blue)
            implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z); return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(red, green, blue, 255); return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v); return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v); return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v); return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z); return this;
        }

        @Override public void m_5752_() { delegate.m_5752_(); }

        @Override public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
