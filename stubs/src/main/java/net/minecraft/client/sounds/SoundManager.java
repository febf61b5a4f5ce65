// Stand-in for Minecraft's SoundManager: keeps the sounds playing and prints each one started as a "[sound] <id>" line; no audio is made.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    // playing sounds and the ticks each has played
    private final Map<SoundInstance, Integer> playing = new HashMap<>();
    private final List<SoundInstance> order = new ArrayList<>();
    // sound events defined by the loaded resources
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();

    // getSoundEvent: the definition loaded for the id, or null
    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        return registry.get(id);
    }

    // play: PlaySoundEvent may swap or drop the sound first
    public void m_120367_(SoundInstance sound) {
        if (sound == null) return;
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance chosen = event.getSound();
        if (chosen == null || playing.containsKey(chosen)) return;
        if (chosen instanceof TickableSoundInstance tickable && tickable.m_7801_()) return;
        playing.put(chosen, 0);
        order.add(chosen);
        System.out.println("[sound] " + chosen.m_7904_());
    }

    // stop one sound
    public void m_120399_(SoundInstance sound) {
        if (playing.remove(sound) != null) order.remove(sound);
    }

    // stop every sound
    public void m_120405_() {
        playing.clear();
        order.clear();
    }

    // isActive
    public boolean m_120403_(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    // One client tick: tickable sounds tick and may stop; a one-shot sound ends after the tick it started in.
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(order)) {
            if (!playing.containsKey(sound)) continue;
            boolean done;
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                done = tickable.m_7801_();
            } else {
                done = !sound.m_7775_() && playing.get(sound) >= 1;
            }
            if (done) m_120399_(sound);
            else playing.merge(sound, 1, Integer::sum);
        }
    }
}
