package com.evtenia.jerry.client;

import com.evtenia.jerry.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

// The client as a player meets it: the settings screen saving brain.json, the vote screen, the microphone and
// crouch keys, the death curtain drawn on the HUD; and the renderers the client registration events joined to the game.
class clientTest {
    private static Path dir;
    private static List<String> out;

    @BeforeAll
    static void play() throws IOException {
        dir = Files.createTempDirectory("jerry-game");
        out = game.play(dir, "/jerry settings", ".click Microphone", ".screen", ".click Listening", ".screen",
                ".click API", ".click Model ID", ".type -test", ".click Save", ".esc",
                "/jerry mode", ".click Story", ".wait 220", "/jerry help",
                ".key key.jerry.microphone down", ".key key.jerry.microphone up", ".screen",
                ".key key.jerry.crouch down", ".wait 5", ".look", ".key key.jerry.crouch up", ".wait 5", ".look",
                "/summon jerry:jerry 3 64 3", "/summon jerry:tom 3 64 3", "/summon jerry:puppy 3 64 3",
                "/summon jerry:actor 3 64 3", "/summon jerry:ferry 3 64 3", "/summon jerry:wolf_remains 3 64 3", ".wait 1",
                "/jerry ending death", ".wait 20", ".screen", ".wait 30", ".screen", ".quit");
    }

    @Test
    void screensKeysAndTheDeathCurtain() throws IOException {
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
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] overlay microphone: ")), all);
        List<String> you = out.stream().filter(l -> l.startsWith("[look] 1 ")).toList();
        assertTrue(you.get(0).endsWith("pose=swimming (you)") && !you.get(1).contains("pose="), all);
        // Dying tilts the view red (shade) and then the veil covers the screen.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] overlay shade: 1 fill") && l.endsWith("8a0000")), all);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] overlay veil: 1 fill") && l.contains("(full screen) #ff000000")), all);
    }

    @Test
    void theRegisteredRenderersDrawTheModsCreatures() {
        // The client registration events put the mod's renderers where the game looks for them: each creature in
        // view is drawn by its own renderer, which stops at its protected asset.
        String all = String.join("\n", out);
        for (String asset : List.of("model jerry:geo/jerry.geo.json", "model jerry:geo/tom.geo.json", "jerry:geo/puppy.geo.json",
                "texture entity/watcher_cat", "mesh jerry:meshes/ship.mesh.gz", "mesh jerry:meshes/corpse.mesh.gz"))
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[error] ") && l.contains(asset)), asset + "\n" + all);
    }
}
