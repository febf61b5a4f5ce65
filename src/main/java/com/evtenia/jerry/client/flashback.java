/*
 * Full-screen player for a prerecorded frame sequence, read from flashback.bin through memories
 * and shown on a DynamicTexture letterboxed over black, with a matching sound. Two modes share the
 * class. play opens a mandatory instance that reports MovieDone to the server when the clip ends
 * or fails to load. recall opens an optional one that Escape or the server can close, and it
 * reports RecallClosed once. While any instance is current, input is swallowed and the static
 * event handler mutes other sounds.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;
import com.evtenia.jerry.network.network;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class flashback extends Screen {
    private memories frames;
    private DynamicTexture texture;
    private ResourceLocation textureId;
    private SimpleSoundInstance sound;
    private long started;
    private long lastCompletion;
    private boolean finished;
    private boolean failed;
    /**
     * Set only by the recall path; it decides which server message is sent and whether the screen
     * may be closed.
     */
    private final boolean optional;
    /**
     * Guards notifyRecallClosed so at most one RecallClosed is sent per instance.
     */
    private boolean closed;
    private int displayed = -1;

    public flashback() {
        this(false);
    }

    private flashback(boolean optional) {
        super(Component.m_237113_("Jerry"));
        this.optional = optional;
    }

    public static void recall(boolean open) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (open && !(minecraft.f_91080_ instanceof flashback)) {
            minecraft.m_91152_(new flashback(true));
        } else if (!open && minecraft.f_91080_ instanceof flashback screen && screen.optional) {
            // Marked closed before the screen is replaced, so the teardown in m_7861_ does not
            // report back to the server that asked for the close.
            screen.closed = true;
            minecraft.m_91152_(null);
        }
    }

    public static void play(boolean open) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (open && !(minecraft.f_91080_ instanceof flashback)) {
            // effects receives a Scene before the mandatory screen opens; render then waits until
            // effects.transitioning is false before starting the clock.
            effects.accept(new cuesheet.Scene(-1, 0, 0, ""));
            minecraft.m_91152_(new flashback());
        } else if (!open && minecraft.f_91080_ instanceof flashback) {
            minecraft.m_91152_(null);
        }
    }

    @Override
    protected void m_7856_() {
        // Runs whenever the screen is initialised, so loading is skipped once frames exist or a
        // load has already failed. A failure is only logged here and is handled by render.
        if (frames == null && !failed) {
            f_96541_.m_91397_().m_120186_();
            f_96541_.m_91106_().m_120405_();
            try {
                frames = new memories(f_96541_.m_91098_()
                        .m_215595_(jerry.id("cinematics/flashback.bin")));
            } catch (Exception error) {
                failed = true;
                LogUtils.getLogger().error("Could not load Jerry flashback", error);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xff000000);
        if (failed || frames == null || frames.failed()) {
            // A clip that cannot load still ends the mandatory path by reporting MovieDone, while
            // the optional path closes as not completed.
            if (optional) {
                closeRecall(false);
            } else {
                reportFinished();
            }
            return;
        }
        memories.Frame next = frames.take();
        if (next != null) {
            // The first decoded frame creates and registers the texture; later frames overwrite
            // its image and upload it again under the same id.
            if (texture == null) {
                texture = new DynamicTexture(next.image());
                textureId = f_96541_.m_91097_().m_118490_("jerry_memory", texture);
            } else {
                texture.m_117988_(next.image());
                texture.m_117985_();
            }
            displayed = next.index();
        }
        if (texture == null) {
            return;
        }
        // The clock and the sound start together on the first drawable frame after
        // effects.transitioning clears, keeping picture and audio aligned.
        if (started == 0L) {
            if (effects.transitioning()) {
                return;
            }
            started = Util.m_137569_();
            sound = SimpleSoundInstance.m_119755_(jerry.FLASHBACK.get(), 1.0F, 1.0F);
            f_96541_.m_91106_().m_120367_(sound);
        }
        float elapsed = (Util.m_137569_() - started) / 1_000_000_000f;
        // elapsed is derived from Util.m_137569_ in nanoseconds, so the position handed to seek
        // follows wall time, not the number of frames rendered.
        frames.seek(elapsed);
        if (elapsed >= frames.duration) {
            reportFinished();
            return;
        }
        // Fits inside the screen while keeping the aspect ratio: for 854×480 and a 1920×1080 clip
        // the scale is min(0.4448, 0.4444), giving 853×480 drawn at x 0, y 0.
        double scale = Math.min(f_96543_ / (double) frames.width, f_96544_ / (double) frames.height);
        int w = (int) Math.round(frames.width * scale);
        int h = (int) Math.round(frames.height * scale);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.m_280411_(textureId,
                (f_96543_ - w) / 2, (f_96544_ - h) / 2,
                w, h, 0.0F, 0.0F,
                frames.width, frames.height, frames.width, frames.height);
    }

    /**
     * Mandatory mode sends MovieDone only when m_91403_ is non-null, and resends at most once per
     * second while render keeps calling this after the end. The sound is stopped only on the first
     * send.
     */
    private void reportFinished() {
        if (optional) {
            closeRecall(true);
            return;
        }
        long now = Util.m_137569_();
        if (f_96541_.m_91403_() == null || finished && now - lastCompletion < 1_000_000_000) {
            return;
        }
        if (!finished && sound != null) {
            f_96541_.m_91106_().m_120399_(sound);
        }
        finished = true;
        lastCompletion = now;
        network.CHANNEL.sendToServer(new cuesheet.MovieDone());
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Mutes any sound whose m_7904_ differs from jerry.id("flashback") while a flashback
        // screen of either mode is current.
        if (Minecraft.m_91087_().f_91080_ instanceof flashback
                && event.getSound() != null
                && !event.getSound().m_7904_().equals(jerry.id("flashback"))) {
            event.setSound(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return optional;
    }

    @Override
    public void m_7379_() {
        if (optional) {
            closeRecall(false);
        }
    }

    /**
     * Notifies first, then clears the screen only if this instance is still current, so a screen
     * opened later is left in place.
     */
    private void closeRecall(boolean completed) {
        notifyRecallClosed(completed);
        if (f_96541_.f_91080_ == this) {
            f_96541_.m_91152_(null);
        }
    }

    private void notifyRecallClosed(boolean completed) {
        if (closed) {
            return;
        }
        closed = true;
        if (f_96541_.m_91403_() != null) {
            network.CHANNEL.sendToServer(new cuesheet.RecallClosed(completed));
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Every key is consumed; only key code 256 in optional mode leads to a close.
        if (optional && key == 256) {
            m_7379_();
        }
        return true;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        return true;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        return true;
    }

    /**
     * An optional screen removed in any way other than closeRecall or recall still reports
     * RecallClosed(false). Frames, the registered texture and the sound are released here.
     */
    @Override
    public void m_7861_() {
        if (optional && !closed) {
            notifyRecallClosed(false);
        }
        if (frames != null) {
            frames.close();
            frames = null;
        }
        if (textureId != null) {
            f_96541_.m_91097_().m_118513_(textureId);
            textureId = null;
            texture = null;
        }
        if (sound != null) {
            f_96541_.m_91106_().m_120399_(sound);
        }
    }
}
