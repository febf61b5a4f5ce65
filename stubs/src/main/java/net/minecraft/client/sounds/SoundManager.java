// Stand-in for Minecraft's SoundManager: keeps the sounds playing and prints each one started as a "[sound] <id>" line; no audio is made.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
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

    // Reads <namespace>:sounds.json from the resources for each namespace: every event and the total weight of its sounds.
    public void load(ResourceManager resources, Collection<String> namespaces) {
        registry.clear();
        for (String namespace : namespaces) {
            try (Reader reader = new InputStreamReader(resources.m_215595_(new ResourceLocation(namespace, "sounds.json")),
                    StandardCharsets.UTF_8)) {
                JsonObject events = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> event : events.entrySet()) {
                    int weight = 0;
                    JsonObject definition = event.getValue().getAsJsonObject();
                    if (definition.has("sounds")) {
                        for (JsonElement sound : definition.getAsJsonArray("sounds")) {
                            weight += sound.isJsonObject() && sound.getAsJsonObject().has("weight")
                                    ? sound.getAsJsonObject().get("weight").getAsInt() : 1;
                        }
                    }
                    ResourceLocation id = new ResourceLocation(namespace, event.getKey());
                    registry.put(id, new WeighedSoundEvents(id, weight));
                }
            } catch (IOException | RuntimeException missing) {
                // a namespace without sounds.json (or with a broken one) defines nothing
            }
        }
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

    // The sounds playing now, oldest first.
    public List<SoundInstance> playing() {
        return Collections.unmodifiableList(order);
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
