/*
 * Wires the client side of the mod into Forge. The outer class handles mod-bus registration: a
 * built-in resource pack, key mappings, HUD overlays, entity and block-entity renderers, a wolf
 * render layer and reload listeners. The nested Events class listens during play. Keyboard and
 * mouse presses of the microphone key both pass through one latch-guarded handler before toggling
 * the microphone. Each movement-input update applies the low crouch locally and mirrors it to the
 * server. The client tick tracks joining and leaving a world, tearing down client effect state on
 * leave and syncing settings before starting continuous listening on join.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.evtenia.jerry.ai.crouching;
import com.evtenia.jerry.ai.latch;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.network;
import com.evtenia.jerry.network.posture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Subscribed on the mod bus, so these handlers run during loading and registration rather than
 * during play.
 */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class frontend {
    public static final String MICROPHONE_ACTIVE =
            "MICROPHONE ACTIVE | PRESS Y AGAIN TO DISABLE.";

    @SubscribeEvent
    public static void packs(AddPackFindersEvent event) {
        // Only the client resource pack list gets the Jerry pack; when the event fires for any
        // other pack type nothing is added.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        // The repository source runs each time packs are discovered; archive::new supplies the
        // contents, and Pack.Position.TOP places the pack above the others.
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_("jerry_art", Component.m_237113_("Jerry"),
                    true, archive::new, PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP, PackSource.f_10528_);
            // A null result becomes an exception rather than handing an absent pack to the
            // consumer.
            if (pack == null) {
                throw new IllegalStateException("Unable to register Jerry resources");
            }
            consumer.accept(pack);
        });
    }

    /**
     * Both mappings are single static instances, registered in keys() and read directly by the
     * Events handlers.
     */
    public static final KeyMapping TOGGLE = new KeyMapping("key.jerry.microphone",
            InputConstants.Type.KEYSYM, 89, "key.categories.jerry");
    public static final KeyMapping CROUCH = new KeyMapping("key.jerry.crouch",
            InputConstants.Type.KEYSYM, 67, "key.categories.jerry");

    /**
     * Text taken from the TOGGLE mapping's component, so the toggle message names whatever key the
     * mapping reports rather than a fixed one.
     */
    public static String microphoneKeyName() {
        return TOGGLE.m_90863_().getString();
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent event) {
        // The shade layer sits beneath every other HUD element and draws collapse's tint before
        // veil's world layer. The microphone indicator, fuse bar and veil overlay are then
        // registered above all, in that order.
        event.registerBelowAll("shade", (gui, graphics, partial, width, height) -> {
            collapse.tint(graphics, width, height, partial);
            veil.renderWorld(graphics, width, height);
        });
        event.registerAboveAll("microphone", (gui, graphics, partial, width, height) ->
                indicator.render(graphics, width, height));
        event.registerAboveAll("fuse", (gui, graphics, partial, width, height) ->
                fuse.render(graphics, width, height, partial));
        event.registerAboveAll("veil", (gui, graphics, partial, width, height) ->
                veil.render(graphics, width, height));
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the render-layer change to the main thread, because setup events run
        // in parallel across mods.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                jerry.CAGE_BAR.get(), RenderType.m_110463_()));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
        event.register(CROUCH);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // JERRY and IMPOSTOR share the canine renderer, so both are drawn the same way. The
        // bedstead renderer below is attached to a vanilla block entity type rather than one of
        // the mod's.
        event.registerEntityRenderer(jerry.JERRY.get(), canine::new);
        event.registerEntityRenderer(jerry.IMPOSTOR.get(), canine::new);
        event.registerEntityRenderer(jerry.STORY_ACTOR.get(), cast::new);
        event.registerEntityRenderer(jerry.FLOOR_RIFT.get(), fissure::new);
        event.registerEntityRenderer(jerry.DOG_FERRY.get(), vessel::new);
        event.registerEntityRenderer(jerry.PASSAGE_WOLF.get(), sentinel::new);
        event.registerEntityRenderer(jerry.CAT_REMNANT.get(), remnants::new);
        event.registerEntityRenderer(jerry.CONTAINMENT_CAGE.get(), warding::new);
        event.registerEntityRenderer(jerry.DOG_DECOY.get(), dummy::new);
        event.registerEntityRenderer(jerry.HANGING_CAGE.get(), gallows::new);
        event.registerEntityRenderer(jerry.TOM.get(), portrait::new);
        event.registerBlockEntityRenderer(jerry.NIGHTMARE_TILE.get(), mosaics::new);
        event.registerBlockEntityRenderer(jerry.MURAL_TILE.get(), painting::new);
        event.registerBlockEntityRenderer(BlockEntityType.f_58940_, bedstead::new);
        event.registerEntityRenderer(jerry.REMAINS.get(), corpses::new);
    }

    @SubscribeEvent
    public static void wolfLayers(EntityRenderersEvent.AddLayers event) {
        // getRenderer can return null, so the warning layer is added only when a wolf renderer
        // exists.
        WolfRenderer renderer = event.getRenderer(EntityType.f_20499_);
        if (renderer != null) {
            renderer.m_115326_(new warning(renderer));
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Each client resource reload drops the cached state in choreography, mouth and omen and
        // reloads atmosphere, cinematics and effects. This keeps nothing built from the previous
        // resources. The assets listener is registered separately after it.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            choreography.clear();
            mouth.clear();
            omen.clear();
            atmosphere.reload();
            cinematics.reload();
            effects.reload();
        });
        event.registerReloadListener(assets.reloadListener());
    }

    /**
     * Subscribed on the default game bus, unlike the outer class, so these handlers receive input,
     * movement and tick events during play.
     */
    @Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
    public static final class Events {
        /**
         * True once a player is present and advisor settings have synced. tick() uses it to run
         * join setup and leave teardown only once each.
         */
        private static boolean joined;
        /**
         * Shared by the keyboard and mouse paths so both feed the same press tracking; tick()
         * resets it whenever play is not focused.
         */
        private static final latch microphonePress = new latch();
        /**
         * Crouch state last sent to the server, compared each update so a packet goes out on
         * change.
         */
        private static boolean lowCrouchHeld;

        @SubscribeEvent
        public static void microphoneKey(InputEvent.Key event) {
            // Keyboard and mouse events both forward the raw GLFW action to microphoneButton, so
            // either kind of binding toggles the same way.
            if (TOGGLE.m_90832_(event.getKey(), event.getScanCode())) {
                microphoneButton(event.getAction());
            }
        }

        @SubscribeEvent
        public static void microphoneMouse(InputEvent.MouseButton.Post event) {
            if (TOGGLE.m_90830_(event.getButton())) {
                microphoneButton(event.getAction());
            }
        }

        private static void microphoneButton(int action) {
            // The latch gets separate press and release flags; a GLFW_REPEAT action passes false
            // for both. The toggle only proceeds when update returns true.
            boolean pressed = microphonePress.update(
                    action == GLFW.GLFW_PRESS, action == GLFW.GLFW_RELEASE);
            Minecraft game = Minecraft.m_91087_();
            // While the microphone is on it may be switched off from the pause screen or the
            // preferences screen. That does not apply when the preferences screen reports an
            // EditBox from m_7222_, so typing in a text field does not toggle it.
            boolean canStopInMenu = microphone.active()
                    && (game.f_91080_ instanceof PauseScreen
                    || game.f_91080_ instanceof preferences preferences
                    && !(preferences.m_7222_() instanceof EditBox));
            // Ignored without a player, when m_91302_ is false, or when any other screen is open.
            // For example, with the pause screen open a press can only turn an active microphone
            // off, never on.
            if (!pressed || game.f_91074_ == null
                    || game.f_91080_ != null && !canStopInMenu
                    || !game.m_91302_()) {
                return;
            }
            microphone.toggle();
            // The message is built after toggle(), so it reflects the new state.
            game.f_91074_.m_5661_(Component.m_237113_(microphone.active()
                    ? "MICROPHONE ACTIVE | " + microphoneKeyName() + " to stop."
                    : "MICROPHONE DISABLED."), true);
        }

        @SubscribeEvent
        public static void crouch(MovementInputUpdateEvent event) {
            Minecraft game = Minecraft.m_91087_();
            if (game.f_91074_ == null) {
                return;
            }
            // Held needs several things at once: no open screen, m_91302_ true, the CROUCH key
            // down and crouching.allowed agreeing. apply() runs every update, so releasing any of
            // these ends the crouch on the next update.
            boolean held = game.f_91080_ == null && game.m_91302_()
                    && CROUCH.m_90857_()
                    && crouching.allowed(game.f_91074_);
            crouching.apply(game.f_91074_, held);
            // A posture packet goes out on every change and also whenever the player's f_19797_
            // counter is a multiple of 20. This refreshes the server periodically even when
            // nothing changed.
            if (held != lowCrouchHeld || game.f_91074_.f_19797_ % 20 == 0) {
                network.CHANNEL.sendToServer(new posture(held));
                lowCrouchHeld = held;
            }
            // Input is altered only while the low crouch is held or the forced pose is SWIMMING.
            if (!held && game.f_91074_.getForcedPose() != Pose.SWIMMING) {
                return;
            }
            var effect = event.getEntity().m_21124_(jerry.RITUAL_VISION.get());
            // When RITUAL_VISION is present with an m_19564_ value of 0, the input is left
            // untouched.
            if (effect != null && effect.m_19564_() == 0) {
                return;
            }
            var input = event.getInput();
            // The flag is set here only if it was not already set. Unless m_108635_ holds, both
            // movement inputs are then scaled by 0.3, so a full 1.0 forward input becomes 0.3.
            // When the flag was already set, nothing is scaled here.
            if (!input.f_108573_) {
                input.f_108573_ = true;
                if (!game.f_91074_.m_108635_()) {
                    input.f_108567_ *= 0.3F;
                    input.f_108566_ *= 0.3F;
                }
            }
        }

        /** Set when the splash has wrapped the title screen, so it plays once per game start. */
        private static boolean introduced;

        @SubscribeEvent
        public static void screen(ScreenEvent.Opening event) {
            // The game's first title screen waits behind the splash, which hands over to it when
            // it is done.
            if (!introduced && event.getNewScreen() instanceof TitleScreen title) {
                introduced = true;
                event.setNewScreen(new intro(title));
            }
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Handling only the END phase runs this once per tick, after the game's own update.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft game = Minecraft.m_91087_();
            while (TOGGLE.m_90859_()) {
                // Discard queued clicks; presses are handled through the input events.
            }
            // Losing focus, opening a screen or having no player resets the latch, dropping any
            // press state begun outside play.
            if (!game.m_91302_() || game.f_91080_ != null || game.f_91074_ == null) {
                microphonePress.reset();
            }
            // No player means the world was left. If it had been joined, voting, microphone,
            // advisor and every visual effect are cleared once. joined then stays false until the
            // next join.
            if (game.f_91074_ == null) {
                if (joined) {
                    voting.reset();
                    microphone.stop();
                    advisor.cancel();
                    irises.clear();
                    veil.clear();
                    collapse.clear();
                    fuse.clear();
                    gape.clear();
                }
                joined = false;
                return;
            }
            // Joining completes only after advisor.sync returns true. Continuous listening then
            // starts the microphone once per join, not every tick.
            if (!joined) {
                // Retry each tick until the settings have been synced.
                if (!advisor.sync()) {
                    return;
                }
                joined = true;
                if (advisor.settings().continuousListening) {
                    microphone.start();
                }
            }
            // Runs every tick once joined.
            voting.openPending();
        }
    }
}
