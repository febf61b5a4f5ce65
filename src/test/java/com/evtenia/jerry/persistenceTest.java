package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

// A world played twice in one game directory: Jerry, tamed in the first game, is loaded from disk in the second and
// admitted by the mod's join hooks, still owned and alone, and the recovery registry recalls the loaded instance.
class persistenceTest {
    @Test
    void jerryComesBackFromTheSavedWorldAndIsStillRecalled() throws Exception {
        Path dir = Files.createTempDirectory("jerry-game");
        List<String> first = new ArrayList<>(List.of("/jerry mode story", ".wait 220", "/summon wolf 1 64 1", ".give bone 64"));
        first.addAll(Collections.nCopies(25, ".use entity wolf"));
        first.addAll(List.of(".wait 40", ".look", ".quit"));
        List<String> before = game.play(dir, first.toArray(String[]::new));
        assertTrue(before.stream().anyMatch(l -> l.contains("jerry:jerry \"Jerry\"") && l.contains("owner=Dev")), String.join("\n", before));

        List<String> after = game.play(dir, ".look", ".tp 100 64 100", ".wait 60", ".look", ".quit");
        String all = String.join("\n", after);
        int look = after.indexOf(after.stream().filter(l -> l.startsWith("[look] inventory:")).findFirst().orElseThrow());
        List<String> jerries = after.subList(0, look).stream().filter(l -> l.contains(" jerry:jerry ")).toList();
        assertEquals(1, jerries.size(), all);
        assertTrue(jerries.get(0).contains("\"Jerry\"") && jerries.get(0).contains("owner=Dev tamed=yes"), all);
        assertTrue(after.get(look).contains("minecraft:bone x"), all);
        // The story mode chosen in the first game holds: no new vote.
        assertFalse(all.contains("[screen] opened voting"), all);
        // A jump of 100 blocks asks recovery to recall him: it finds the loaded Jerry and brings him over.
        String recalled = after.stream().filter(l -> l.contains(" jerry:jerry ")).reduce((a, b) -> b).orElseThrow();
        assertTrue(recalled.matches(".* at 9\\d\\.\\d 6\\d\\.\\d 9\\d\\.\\d .*|.* at 10\\d\\.\\d 6\\d\\.\\d 10\\d\\.\\d .*"), all);
    }
}
