package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

// A world saved under the mod's older names: the ferry, the stitched-wolf decoy and its item come back under their
// current names; an entity under a name nothing knows is dropped with a warning.
class renamedTest {
    @Test
    void oldNamesInASavedWorldLoadAsTheCurrentEntries() throws Exception {
        Path dir = Files.createTempDirectory("jerry-game");
        game.play(dir, "/summon jerry:ferry ~3 ~ ~", "/summon jerry:stitched_wolf ~-3 ~ ~", "/summon pig ~ ~ ~3",
                ".give jerry:stitched_wolf 2", ".quit");
        try (Stream<Path> files = Files.walk(dir.resolve("saves/world"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".snbt")).toList())
                Files.writeString(file, Files.readString(file).replace("\"jerry:ferry\"", "\"jerry:dog_ferry\"")
                        .replace("\"jerry:stitched_wolf\"", "\"jerry:dog_decoy\"").replace("\"minecraft:pig\"", "\"jerry:no_such_dog\""));
        }

        List<String> out = game.play(dir, ".look", ".quit");
        String all = String.join("\n", out);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:ferry .* at 3\\.5 64\\.0 0\\.5 .*")), all);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:stitched_wolf .* at -2\\.5 64\\.0 0\\.5 .*")), all);
        assertTrue(out.contains("[look] inventory: 0=jerry:stitched_wolf x2"), all);
        assertTrue(out.contains("[warn] Skipping entity with unknown type jerry:no_such_dog"), all);
        assertTrue(out.stream().noneMatch(l -> l.contains("minecraft:pig")), all);
    }
}
