/*
 * Drives the client-side effects that run while the local player has jerry.RITUAL_VISION, and each
 * effect depends on the effect's m_19564_ value. The tick handler forces first person and later
 * restores the saved camera. The camera and movement handlers tilt the view and zero input. The
 * world handler runs a post chain over the level, and the overlay paints timed screen fills.
 * Static fields carry state between these handlers: the saved camera, the lazily built PostChain
 * with a depth copy sized to the main target, and a failure latch that blocks retries until reload
 * or until the effect ends.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.evtenia.jerry.ai.cadence;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class cinematics {

    private static CameraType previousCamera;
    private static PostChain tint;
    private static RenderTarget sceneDepth;
    private static boolean shaderFailed;
    private static boolean climax;
    private static companion apparition;
    private static int renderWidth;
    private static int renderHeight;

    private cinematics() {
    }

    /**
     * Zeroing renderWidth and renderHeight makes the next world pass treat any window size as new,
     * so it resizes the chain and builds a fresh depth copy.
     */
    private static void closeTint() {
        if (tint != null) tint.close();
        if (sceneDepth != null) sceneDepth.m_83930_();
        tint = null;
        sceneDepth = null;
        renderWidth = renderHeight = 0;
    }

    /**
     * Also clears the failure latch, so a chain that failed is tried again at the next AFTER_LEVEL
     * stage.
     */
    public static void reload() {
        closeTint();
        shaderFailed = false;
    }

    /**
     * Returns null when there is no local player or the player lacks the effect, and every handler
     * treats null as no vision.
     */
    private static MobEffectInstance vision() {
        var player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : player.m_21124_(jerry.RITUAL_VISION.get());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var game = Minecraft.m_91087_();
        var state = vision();
        // Only m_19564_ values 0 and 3 or above lock the camera, while 1 and 2 fall through to the
        // restore branch. previousCamera is captured once, so later ticks don't overwrite the
        // saved choice with FIRST_PERSON.
        if (state != null && (state.m_19564_() == 0 || state.m_19564_() >= 3)) {
            if (previousCamera == null) previousCamera = game.f_91066_.m_92176_();
            game.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            game.f_91065_.m_93063_(Component.m_237119_(), false);
        } else if (previousCamera != null) {
            game.f_91066_.m_92157_(previousCamera);
            previousCamera = null;
        }

        // When the effect ends, the GPU objects are freed and the latch is reset, so the next
        // vision starts with a fresh shader attempt.
        if (state == null) {
            apparition = null;
            closeTint();
            shaderFailed = false;
        }

        apparition = null;
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        var state = vision();
        if (state == null) return;
        if (state.m_19564_() != 0) return;
        // age counts up through a 60-tick window. For example, m_19557_ 50 with partial 0.5 gives
        // age 10.5, entry 0.525, recovery 1 and about 39.9 degrees of added roll. entry ramps over
        // the first 20 ticks and recovery fades over the last 25, so collapse holds at 1 from age
        // 20 to 35.
        float age = (float) (60 - state.m_19557_()) + (float) event.getPartialTick();
        float entry = Mth.m_14036_(age / 20f, 0f, 1f);
        float recovery = Mth.m_14036_((60f - age) / 25f, 0f, 1f);
        float collapse = entry * recovery;
        event.setRoll(event.getRoll() + 76f * collapse);
        event.setPitch(event.getPitch() + 24f * collapse);
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        var state = vision();
        // Input is cleared for every m_19564_ value except 1, and this repeats on every input
        // update while the effect lasts.
        if (state == null || state.m_19564_() == 1) return;
        var input = event.getInput();
        input.f_108566_ = input.f_108567_ = 0f;
        input.f_108573_ = input.f_108572_ = false;
    }

    @SubscribeEvent
    public static void carried(RenderPlayerEvent.Pre event) {
        // Pushes a pose only when the vehicle is a companion whose monster() is true, and the Post
        // handler tests the same condition so each push has one pop.
        if (event.getEntity().m_20202_() instanceof companion dog && dog.monster()) {
            event.getPoseStack().m_85836_();
            event.getPoseStack().m_85837_(0.40, -0.50, 0.0);
            event.getPoseStack().m_252781_(Axis.f_252403_.m_252977_(80f));
        }
    }

    @SubscribeEvent
    public static void carried(RenderPlayerEvent.Post event) {
        if (event.getEntity().m_20202_() instanceof companion dog && dog.monster()) event.getPoseStack().m_85849_();
    }

    @SubscribeEvent
    public static void presence(RenderLevelStageEvent event) {
        var state = vision();
        // Draws only at AFTER_ENTITIES, with an apparition set and m_19564_ equal to 4.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || apparition == null || state == null || state.m_19564_() != 4) return;
        var game = Minecraft.m_91087_();
        var view = event.getCamera().m_90583_();
        var source = game.m_91269_().m_110104_();
        var pose = event.getPoseStack();
        pose.m_85836_();
        try {
            // Translating by the entity position minus the camera position puts the entity in
            // camera-relative space, which is why the render call uses offset 0, 0, 0.
            pose.m_85837_(apparition.m_20185_() - view.f_82479_, apparition.m_20186_() - view.f_82480_, apparition.m_20189_() - view.f_82481_);
            float age = apparition.f_19797_ + event.getPartialTick();
            // Adds a sway of at most 2 degrees driven by the entity's tick count plus partial.
            pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.sin(age * 0.14) * 2f));
            game.m_91290_().m_114384_(apparition, 0.0, 0.0, 0.0, apparition.m_146908_(), event.getPartialTick(), pose, source, LightTexture.m_109885_(9, 0));
            // Runs inside the try so it happens before the finally pops the pose.
            source.m_109911_();
        } finally {
            pose.m_85849_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    // Runs the ritual post chain over the finished level, then restores the main target's depth.
    public static void world(RenderLevelStageEvent event) {
        // HIGH priority puts this ahead of normal-priority handlers. While shaderFailed is set,
        // the pass is skipped until reload or the end of the effect clears it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || vision() == null || shaderFailed) return;
        var state = vision();
        // The chain runs only for m_19564_ 1, or for 0 once m_19557_ is 40 or less. Values of 2
        // and above are handled by the overlay alone.
        if (state.m_19564_() >= 2 || (state.m_19564_() == 0 && state.m_19557_() > 40)) return;

        var game = Minecraft.m_91087_();
        try {
            boolean nextClimax = state.m_19564_() > 0 && cadence.climaxRemaining(state.m_19557_());
            // Each mode loads a different shader file, so a change between climax and normal
            // closes the current chain and rebuilds it below.
            if (tint != null && climax != nextClimax) closeTint();
            climax = nextClimax;
            if (tint == null) {
                tint = new PostChain(game.m_91097_(), game.m_91098_(), game.m_91385_(),
                        jerry.id(climax ? "shaders/post/ritual_climax.json" : "shaders/post/ritual.json"));
                // A freshly built chain has not been sized, so clearing the recorded size forces
                // the resize step.
                renderWidth = renderHeight = 0;
            }

            var main = game.m_91385_();
            int width = main.f_83915_;
            int height = main.f_83916_;
            // Resizing happens only when the main target's size changes, and the depth copy is
            // rebuilt at the same width and height.
            if (width != renderWidth || height != renderHeight) {
                tint.m_110025_(width, height);
                if (sceneDepth != null) sceneDepth.m_83930_();
                sceneDepth = new TextureTarget(width, height, true, Minecraft.f_91002_);
                renderWidth = width;
                renderHeight = height;
            }
            sceneDepth.m_83945_(main);
            try {
                // The copy back sits in finally, so the main target gets its saved depth back even
                // if processing throws.
                tint.m_110023_(event.getPartialTick());
            } finally {
                main.m_83945_(sceneDepth);
            }
            // Reached on both the success path and the catch path, so the main target gets this
            // call however the pass ends.
            main.m_83947_(false);
        } catch (Exception error) {
            shaderFailed = true;
            closeTint();
            LogUtils.getLogger().warn("Ritual lighting unavailable", error);
            game.m_91385_().m_83947_(false);
        }
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        var state = vision();
        if (state == null) return;
        var game = Minecraft.m_91087_();
        int width = game.m_91268_().m_85445_(), height = game.m_91268_().m_85446_();
        // m_19564_ 5 draws no overlay at all.
        if (state.m_19564_() == 5) return;
        if (state.m_19564_() == 3) {
            // Fades to black over 12 ticks starting from m_19557_ 100. For example, m_19557_ 94
            // gives transition 0.5 and alpha 127 in the top byte.
            float transition = Mth.m_14036_((100 - state.m_19557_() + event.getPartialTick()) / 12f, 0f, 1f);
            int cover = (int) (255f * transition) << 24;
            event.getGuiGraphics().m_280509_(0, 0, width, height, cover);
            return;
        }
        // m_19564_ 4 keeps a fixed translucent black fill with no tunnel bands.
        if (state.m_19564_() == 4) { event.getGuiGraphics().m_280509_(0, 0, width, height, 0x55000000); return; }
        float tunnel = 0.06f;
        if (state.m_19564_() == 2) {
            // The pulse rises over the first 18 ticks of a 60-tick window and falls as m_19557_
            // nears 0. For example, m_19557_ 51 gives reveal 9, pulse 0.5 and alpha 127.
            float reveal = 60 - state.m_19557_() + event.getPartialTick();
            float pulse = Mth.m_14036_(reveal / 18f, 0f, 1f) * Mth.m_14036_(state.m_19557_() / 18f, 0f, 1f);
            event.getGuiGraphics().m_280509_(0, 0, width, height, (int) (255f * pulse) << 24);
            return;
        }
        if (state.m_19564_() == 0) {
            // Darkening follows the same timing as the camera fall.
            float age = 60 - state.m_19557_() + event.getPartialTick();
            // For example, age 9 gives 0.5 times 1, so tunnel is 0.5. The 0.06 lower clamp keeps
            // the fade-out term from reaching zero. Values not handled above keep the 0.06 base.
            tunnel = Mth.m_14036_(age / 18f, 0f, 1f) * Mth.m_14036_((60f - age) / 35f, 0.06f, 1f);
            if (age > 25f && age < 40f) tunnel *= 0.78f;
        }
        // The alpha goes into the top byte of an ARGB colour whose RGB is black.
        int alpha = (int) (255f * tunnel);
        var ink = alpha << 24;
        event.getGuiGraphics().m_280509_(0, 0, width, height, ink);
        // band is one twelfth of the height but never under 8 pixels, and each gradient fades from
        // 0xA0 alpha at the screen edge to clear toward the middle.
        int band = Math.max(8, height / 12);
        event.getGuiGraphics().m_280024_(0, 0, width, band, 0xA0000000, 0x00000000);
        event.getGuiGraphics().m_280024_(0, height - band, width, height, 0x00000000, 0xA0000000);
        // When the post chain has failed, m_19564_ values above 0 get a translucent red wash in
        // place of the shader.
        if (shaderFailed && state.m_19564_() > 0) event.getGuiGraphics().m_280509_(0, 0, width, height, 0x48860000);
    }
}
