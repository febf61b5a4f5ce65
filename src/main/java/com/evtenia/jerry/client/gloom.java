/*
 * Tracks a visit to the domain dimension by token. While the visit lasts, it ramps up a red tint
 * and plays the PURSUIT theme up to PLAYS times, restarting every LENGTH ticks. accept begins or
 * ends a visit, silence stops the theme for a token, and clear tears down everything except the
 * play count. The tick handler clears whenever the level changes or the player is gone. redness
 * reports the larger of this tint and chamber's.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.jerry;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class gloom {
    /** Ticks between restarts of the chase theme. */
    private static final int LENGTH = 135;
    public static final int PLAYS = 4;

    /**
     * visit is the active token. heard is the token the play count belongs to, which lets a
     * repeated token keep its count across a clear.
     */
    private static UUID visit;
    private static UUID heard;
    private static ClientLevel level;
    private static ChaseSound theme;
    private static int plays;
    /**
     * Starting at LENGTH means the first unpaused tick of a visit starts the theme at once, since
     * ++wait then exceeds LENGTH.
     */
    private static int wait = LENGTH;
    private static float red;

    private gloom() { }

    public static void accept(UUID token, boolean active) {
        Minecraft game = Minecraft.m_91087_();
        if (!active) {
            clear();
            return;
        }
        // Outside the domain dimension, an active token is ignored.
        if (game.f_91073_ == null || !game.f_91073_.m_46472_().equals(domain.DIMENSION)) {
            return;
        }
        // A repeat of the current token in the same level is ignored, so the theme and tint keep
        // running undisturbed.
        if (token.equals(visit) && level == game.f_91073_) {
            return;
        }
        clear();
        visit = token;
        level = game.f_91073_;
        if (!token.equals(heard)) {
            // A new token allows the theme to play again.
            heard = token;
            plays = 0;
        }
    }

    public static void silence(UUID token) {
        heard = token;
        // Setting plays to PLAYS stops further restarts. accept keeps that count while the token
        // stays the same, so a silenced theme stays silent for that visit.
        plays = PLAYS;
        if (theme != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(theme);
        }
        theme = null;
    }

    public static float redness() {
        // The local tint counts only while its level is still the current one; otherwise it is 0.
        return Math.max(chamber.redness(), level == Minecraft.m_91087_().f_91073_ ? red : 0f);
    }

    public static void clear() {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        if (theme != null) {
            sounds.m_120399_(theme);
        }
        theme = null;
        visit = null;
        level = null;
        red = 0f;
        wait = LENGTH;
    }

    @SubscribeEvent
    public static void soundsReloaded(SoundEngineLoadEvent event) {
        // The sound engine was reloaded; forget the old instance.
        theme = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft game = Minecraft.m_91087_();
        // A level change or a missing player ends the visit, even without an inactive accept.
        if (level != game.f_91073_ || game.f_91074_ == null) {
            clear();
            return;
        }
        if (visit == null || game.m_91104_()) {
            return;
        }
        // The tint rises 0.08 per unpaused tick and reaches the cap of 1 after 13 ticks.
        red = Math.min(1f, red + 0.08f);
        // After a play, wait climbs from 0 back to 135 before the next one, and restarts stop once
        // plays reaches PLAYS.
        if (plays < PLAYS && ++wait >= LENGTH) {
            wait = 0;
            plays++;
            theme = new ChaseSound(jerry.PURSUIT.get());
            game.m_91106_().m_120367_(theme);
        }
    }

    /**
     * Attenuation NONE means distance does not soften the theme.
     */
    private static final class ChaseSound extends AbstractTickableSoundInstance {
        ChaseSound(SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, RandomSource.m_216327_());
            f_119578_ = false;
            f_119579_ = 0;
            f_119573_ = 0.8f;
            f_119574_ = 1f;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // Stops itself once the visit ends or the level changes, independently of the outer
            // tick handler.
            if (visit == null || level != Minecraft.m_91087_().f_91073_) {
                m_119609_();
            }
        }
    }
}
