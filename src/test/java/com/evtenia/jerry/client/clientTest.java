package com.evtenia.jerry.client;

import com.evtenia.jerry.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.gui.overlay.ForgeGui;

// The client as a player meets it: the settings screen saving brain.json, the vote screen, the microphone and
// crouch keys, the death curtain drawn on the HUD; and what the client registration events joined to the game.
class clientTest {
    @Test
    void screensKeysAndTheDeathCurtain() throws Throwable {
        Path dir = Files.createTempDirectory("jerry-game");
        List<String> out = game.play(dir, "/jerry settings", ".click Microphone", ".screen", ".click Listening", ".screen",
                ".click API", ".click Model ID", ".type -test", ".click Save", ".esc",
                "/jerry mode", ".click Story", ".wait 220", "/jerry help",
                ".key key.jerry.microphone down", ".key key.jerry.microphone up",
                ".key key.jerry.crouch down", ".wait 5", ".look", ".key key.jerry.crouch up", ".wait 5", ".look",
                "/jerry ending death", ".wait 20", ".screen", ".wait 30", ".screen", ".quit");
        String all = String.join("\n", out);

        // The three tabs, then Save writes the edited model id.
        assertTrue(out.contains("[screen] widget Button \"Say Jerry first: ON\""), all);
        assertTrue(out.contains("[screen] widget Button \"Language: Automatic (English / Spanish)\""), all);
        JsonObject brain = JsonParser.parseString(Files.readString(dir.resolve("config/jerry/brain.json"))).getAsJsonObject();
        assertEquals("gpt-4.1-mini-test", brain.get("model").getAsString());
        // A click on the Story card is the vote the server counts: the story shortcuts are listed.
        assertTrue(out.contains("[screen] closed voting \"How do you want to play?\""), all);
        assertTrue(out.contains("[chat] /jerry scene — Choose a moment in the story"), all);
        // The microphone key toggles and says so; the crouch key holds the player low on the server until released.
        assertTrue(out.contains("[actionbar] MICROPHONE ACTIVE | Y to stop."), all);
        List<String> you = out.stream().filter(l -> l.startsWith("[look] 1 ")).toList();
        assertTrue(you.get(0).endsWith("pose=swimming (you)") && !you.get(1).contains("pose="), all);
        // Dying tilts the view red (shade) and then the veil covers the screen.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] overlay shade: 1 fill") && l.endsWith("8a0000")), all);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] overlay veil: 1 fill") && l.contains("(full screen) #ff000000")), all);

        // The client registration events put the mod's renderers, layers, item renderers, overlays and keys where the
        // game looks for them (the stitched wolf's renderer needs the protected decoy model, so it is missing).
        @SuppressWarnings("unchecked")
        List<String> joined = (List<String>) game.inGame(registrations.class, "list");
        assertEquals(List.of("entity jerry:actor cast", "entity jerry:fake_jerry canine", "entity jerry:ferry vessel",
                "entity jerry:fire_cage warding", "entity jerry:hanging_cage gallows", "entity jerry:injured_cat remnants",
                "entity jerry:jerry canine", "entity jerry:pale_wolf sentinel", "entity jerry:puppy whelp$1",
                "entity jerry:rift fissure", "entity jerry:tom portrait", "entity jerry:wolf_remains corpses",
                "block entity jerry:nightmare_wall mosaics", "block entity jerry:ritual_mural painting",
                "block entity minecraft:bed bedstead", "block entity minecraft:chest ChestRenderer",
                "item jerry:stitched_wolf lure$1", "item jerry:witch_hat hat$1",
                "wolf layer warning", "overlays [shade, microphone, fuse, veil]", "key key.jerry.microphone",
                "key key.jerry.crouch"), joined);
    }

    // Runs in the game's class loader: what the host's dispatchers hold for the mod, one line each.
    public static final class registrations {
        public static List<String> list() {
            Minecraft game = Minecraft.m_91087_();
            List<String> lines = new ArrayList<>();
            new TreeMap<>(game.entityRenderDispatcher.renderers().entrySet().stream().collect(Collectors.toMap(
                    e -> BuiltInRegistries.f_256780_.m_7981_(e.getKey()).toString(), e -> e.getValue())))
                    .forEach((id, renderer) -> {
                        if (id.startsWith("jerry:")) lines.add("entity " + id + " " + name(renderer));
                    });
            new TreeMap<>(game.blockEntityRenderDispatcher.renderers().entrySet().stream().collect(Collectors.toMap(
                    e -> BuiltInRegistries.f_257049_.m_7981_(e.getKey()).toString(), e -> e.getValue())))
                    .forEach((id, renderer) -> lines.add("block entity " + id + " " + name(renderer)));
            new TreeMap<>(game.itemRenderer.extensions().entrySet().stream().collect(Collectors.toMap(
                    e -> BuiltInRegistries.f_257033_.m_7981_(e.getKey()).toString(), e -> e.getValue())))
                    .forEach((id, extension) -> lines.add("item " + id + " " + name(extension)));
            var wolves = (LivingEntityRenderer<?, ?>) game.entityRenderDispatcher.renderers().get(EntityType.f_20499_);
            wolves.layers().forEach(layer -> lines.add("wolf layer " + name(layer)));
            lines.add("overlays " + ((ForgeGui) game.f_91065_).overlays().keySet());
            for (KeyMapping key : KeyMapping.all()) lines.add("key " + key.name());
            return lines;
        }

        private static String name(Object joined) {
            String name = joined.getClass().getName();
            return name.substring(name.lastIndexOf('.') + 1);
        }
    }
}
