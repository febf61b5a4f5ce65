/*
 * Starts Story mode in a fresh game directory, with or without a jerry-server.toml under the
 * world's serverconfig folder. It then uses the '.look' listing to check whether Tom and a wolf
 * appear after 260 ticks.
 */
package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

// The world's server config read where the mod asks: starterEncounter decides whether Story mode's starter wolf
// and Scar Tom come.
class configTest {
    private static List<String> story(String config) throws Exception {
        Path dir = Files.createTempDirectory("jerry-game");
        // With null no file is written, which the first case uses to show that the starter appears
        // by default.
        if (config != null) {
            Path file = dir.resolve("saves/world/serverconfig/jerry-server.toml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        return game.play(dir, "/jerry mode story", ".wait 260", ".look", ".quit");
    }

    @Test
    void starterEncounterDecidesTheStarter() throws Exception {
        List<String> usual = story(null);
        assertTrue(usual.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:tom .*")), String.join("\n", usual));
        assertTrue(usual.stream().anyMatch(l -> l.matches("\\[look] \\d+ minecraft:wolf .*")), String.join("\n", usual));
        List<String> off = story("# no starter\nstarterEncounter = false\n");
        // With starterEncounter off, neither creature may appear at all.
        assertFalse(off.stream().anyMatch(l -> l.matches("\\[look] \\d+ (jerry:tom|minecraft:wolf) .*")), String.join("\n", off));
    }
}
