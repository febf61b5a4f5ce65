/*
 * Full-screen splash that plays an image-sequence movie from the intro/movie.bin resource
 * alongside a one-shot sound, then switches to the screen it was given. The first init reads and
 * checks the whole file into memory and uploads frame 0 to a registered dynamic texture; each
 * render uploads whichever frame the clock has reached and letterboxes it; removal releases the
 * texture, stops the sound and drops the frames. A load or decode error sets failed, after which
 * only black is drawn.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.evtenia.jerry.jerry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class intro extends Screen {
    private final Screen menu;
    private byte[][] frames;
    private float[] timestamps;
    private float duration = 5.366667F;
    private int movieWidth = 1178;
    private int movieHeight = 592;
    private int frame = -1;
    private long started;
    private DynamicTexture texture;
    private ResourceLocation textureId;
    private net.minecraft.client.resources.sounds.SimpleSoundInstance sound;
    private boolean finished;
    private boolean failed;

    public intro(Screen menu) {
        super(Component.m_237113_("Jerry"));
        this.menu = menu;
    }

    public boolean finished() {
        return finished;
    }

    void finishPlayback() {
        finished = true;
    }

    @Override
    protected void m_7856_() {
        // init also runs on resize, so loading happens once and a failed load is not retried.
        if (frames != null || failed) return;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                f_96541_.m_91098_().m_215595_(jerry.id("intro/movie.bin"))))) {
            // Big-endian layout: a fixed header constant, width, height, frame count, duration,
            // then per frame a timestamp, byte length and that many image bytes.
            if (input.readInt() != 0x4A524931) throw new IOException("Invalid intro header");
            movieWidth = input.readInt();
            movieHeight = input.readInt();
            int count = input.readInt();
            duration = input.readFloat();
            if (count < 1 || count > 1_800 || movieWidth < 1 || movieWidth > 4_096 || movieHeight < 1
                    || movieHeight > 4_096 || !Float.isFinite(duration) || duration <= 0.0F
                    || duration > 60.0F) throw new IOException("Invalid intro dimensions");
            frames = new byte[count][];
            timestamps = new float[count];
            for (int i = 0; i < count; i++) {
                timestamps[i] = input.readFloat();
                int length = input.readInt();
                // Timestamps must be finite, non-negative and non-decreasing, which the forward
                // scan in rendering relies on; each frame holds 1 to 16,777,216 bytes.
                if (length < 1 || length > 16_777_216 || !Float.isFinite(timestamps[i]) || timestamps[i] < 0.0F
                        || i > 0 && timestamps[i] < timestamps[i - 1]) throw new IOException("Invalid intro frame");
                frames[i] = input.readNBytes(length);
                // readNBytes stops short at end of stream, so a shorter array means a truncated
                // file.
                if (frames[i].length != length) throw new EOFException("Incomplete intro");
            }
            texture = new DynamicTexture(NativeImage.m_85058_(new ByteArrayInputStream(frames[0])));
            textureId = f_96541_.m_91097_().m_118490_("jerry_intro", texture);
            frame = 0;
        } catch (IOException | RuntimeException ex) {
            failed = true;
            LogUtils.getLogger().error("Unable to load Jerry intro", ex);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Clock start, music stop and the sound are tied to the first rendered frame, not init, so
        // picture and audio begin together.
        if (started == 0L) {
            started = Util.m_137569_();
            f_96541_.m_91397_().m_120186_();
            sound = SimpleSoundInstance.m_119755_(jerry.INTRO.get(), 1.0F, 1.0F);
            f_96541_.m_91106_().m_120367_(sound);
        }
        float elapsed = (Util.m_137569_() - started) / 1.0E9F;
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
        if (!failed && frames != null) {
            int next = frame;
            while (next + 1 < frames.length && timestamps[next + 1] <= elapsed) next++;
            if (next != frame) {
                try {
                    texture.m_117988_(NativeImage.m_85058_(new ByteArrayInputStream(frames[next])));
                    texture.m_117985_();
                    frame = next;
                } catch (IOException ex) {
                    failed = true;
                    LogUtils.getLogger().error("Unable to decode Jerry intro frame", ex);
                }
            }
            // Aspect-preserving fit: a 427 by 240 screen and 1178 by 592 movie give scale 0.3625,
            // drawn 427 by 215 and 12 pixels down.
            double scale = Math.min((double) f_96543_ / movieWidth, (double) f_96544_ / movieHeight);
            int drawWidth = (int) Math.round(movieWidth * scale);
            int drawHeight = (int) Math.round(movieHeight * scale);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280411_(textureId, (f_96543_ - drawWidth) / 2, (f_96544_ - drawHeight) / 2, drawWidth,
                    drawHeight, 0.0F, 0.0F, movieWidth, movieHeight, movieWidth, movieHeight);
        }
        if (elapsed >= duration && !finished) {
            finished = true;
            f_96541_.m_91152_(menu);
        }
    }

    @Override
    public boolean m_6913_() {
        // Escape, keys, typed characters and clicks are all consumed, so the intro cannot be
        // skipped or closed.
        return false;
    }

    @Override
    public void m_7379_() {
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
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

    @Override
    public void m_7861_() {
        if (textureId != null) {
            f_96541_.m_91097_().m_118513_(textureId);
            textureId = null;
            texture = null;
        }
        // Stopping the sound keeps it from running on under the next screen.
        if (sound != null) f_96541_.m_91106_().m_120399_(sound);
        frames = null;
    }
}
