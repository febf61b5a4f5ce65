/*
 * Controls the mod's sounds on the client: it blocks vanilla music while a level is loaded, plays
 * global clips, and plays per-encounter voices that only a player inside the encounter's area
 * hears. Scoped voices are kept in LOCAL by encounter id. scoped() replaces any voice for the same
 * encounter, and tick() stops or forgets voices once the player leaves the area or the sound ends.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.network.broadcast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class audio {
    private record LocalVoice(
            ResourceLocation dimension,
            AABB area,
            SimpleSoundInstance sound
    ) {}

    private static final Map<UUID, LocalVoice> LOCAL = new HashMap<>();

    private audio() {}

    @SubscribeEvent
    public static void silenceVanillaMusic(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (Minecraft.m_91087_().f_91073_ != null
                && sound != null
                && sound.m_8070_() == SoundSource.MUSIC
                && sound.m_7904_().m_135827_().equals("minecraft")) {
            // Only MUSIC-category sounds in the minecraft namespace are cancelled, so music from
            // other namespaces still plays.
            event.setSound(null);
        }
    }

    public static void play(broadcast.Clip clip) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(broadcast.sound(clip), 1.0F, 1.0F)
        );
    }

    public static void scoped(broadcast.Scoped message) {
        Minecraft game = Minecraft.m_91087_();
        // The previous voice for this encounter is stopped first, so a message with a null clip
        // acts as a stop.
        LocalVoice previous = LOCAL.remove(message.encounter());
        if (previous != null) game.m_91106_().m_120399_(previous.sound());
        // A voice starts only for a player already inside the area in the matching dimension;
        // otherwise nothing is stored.
        if (message.clip() == null
                || game.f_91073_ == null
                || game.f_91074_ == null
                || !game.f_91073_.m_46472_().m_135782_().equals(message.dimension())
                || !message.area().m_82390_(game.f_91074_.m_20182_())) return;

        SimpleSoundInstance sound = SimpleSoundInstance.m_119755_(
                broadcast.sound(message.clip()), 1.0F, 1.0F);
        LOCAL.put(
                message.encounter(),
                new LocalVoice(message.dimension(), message.area(), sound)
        );
        game.m_91106_().m_120367_(sound);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ != null) game.m_91397_().m_120186_();
        // Entries are removed when the player has left, and also once the sound manager no longer
        // reports the sound as active, so finished voices do not stay in the map.
        LOCAL.entrySet().removeIf(entry -> {
            LocalVoice voice = entry.getValue();
            boolean outside = game.f_91073_ == null
                    || game.f_91074_ == null
                    || !game.f_91074_.m_6084_()
                    || game.f_91074_.m_5833_()
                    || !game.f_91073_.m_46472_().m_135782_().equals(voice.dimension())
                    || !voice.area().m_82390_(game.f_91074_.m_20182_());
            if (outside) game.m_91106_().m_120399_(voice.sound());
            return outside
                    || !game.m_91106_().m_120403_(voice.sound());
        });
    }
}
