/*
 * Keeps sound ids working after a rename. PREVIOUS maps each old id to its current id, and name
 * translates an id through it. heard checks a saved tag for a flag under the current id or any old
 * id. remap runs on the Forge event bus when the world holds registry entries that no longer
 * exist, and points each renamed jerry sound at its current registered event.
 */
package com.evtenia.jerry;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "jerry")
public final class sounds {
    /**
     * Keys are old ids and values are current ones. Every value is distinct, so for any current
     * name, heard finds at most one old key.
     */
    private static final Map<String, String> PREVIOUS = Map.ofEntries(
            Map.entry("monster_mutter", "growl"), Map.entry("ritual_call", "invocation"),
            Map.entry("ritual_belief", "belief"), Map.entry("ritual_chant", "chant"),
            Map.entry("monster_call", "roar"), Map.entry("monster_whisper", "whisper"),
            Map.entry("no_more", "enough"), Map.entry("pickles_pact", "pact"),
            Map.entry("cat_time_given", "patience"), Map.entry("cat_pickles_displeased", "displeasure"),
            Map.entry("cat_two_days", "deadline"), Map.entry("cat_conduit", "conduit"),
            Map.entry("cat_joke", "joke"), Map.entry("cat_departure", "departure"),
            Map.entry("cat_inevitable", "inevitable"), Map.entry("cat_defiance", "defiance"),
            Map.entry("cat_no_response", "silence"), Map.entry("cat_last_threat", "ultimatum"),
            Map.entry("pickles_captive", "captive"), Map.entry("pickles_debt", "debt"),
            Map.entry("pickles_soul", "soul"), Map.entry("pickles_threat", "threat"),
            Map.entry("pickles_final_dog", "prey"), Map.entry("pickles_delayed", "delay"),
            Map.entry("pickles_process", "process"), Map.entry("ambient_excuse", "excuse"),
            Map.entry("ambient_key", "key"), Map.entry("pickles_grab", "grab"),
            Map.entry("pickles_chase", "pursuit"), Map.entry("pickles_escape", "escape"));

    private sounds() {}

    public static String name(String sound) {
        // Null stays null, and an id not in the table comes back unchanged. For example,
        // "cat_joke" gives "joke", and "joke" also gives "joke".
        return sound == null ? null : PREVIOUS.getOrDefault(sound, sound);
    }

    /**
     * Accepts an old or a current id, and speech must not be null. It checks the current key
     * first, then every old key that maps to it, so heard("growl") and heard("monster_mutter")
     * both test growl and then monster_mutter.
     */
    public static boolean heard(CompoundTag speech, String sound) {
        String current = name(sound);
        if (speech.m_128471_(current)) return true;
        return PREVIOUS.entrySet().stream().anyMatch(entry ->
                entry.getValue().equals(current) && speech.m_128471_(entry.getKey()));
    }

    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<SoundEvent> mapping : event.getMappings(
                ForgeRegistries.Keys.SOUND_EVENTS, "jerry")) {
            String previous = mapping.getKey().m_135815_();
            String current = name(previous);
            // Ids that were never renamed get no remap.
            if (previous.equals(current)) continue;
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(jerry.id(current));
            // If the current id has no registered sound, the mapping is left unresolved.
            if (sound != null) mapping.remap(sound);
        }
    }
}
