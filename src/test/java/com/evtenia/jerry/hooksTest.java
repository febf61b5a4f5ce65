package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

// The Forge event handlers as played: taming into Jerry and Tom (none before a mode is chosen), Jerry struck (and
// counting his owner's hits from six blocks away), protected places (a bed Jerry lies on among them), candle clicks,
// admission, death and respawn, Jerry's recall, the anti-cheat referee and its second strike, and double-speed days.
class hooksTest {
    // Plays the lines in a fresh game whose world has these server config lines.
    private static List<String> play(String config, String... lines) throws IOException {
        Path dir = Files.createTempDirectory("jerry-game");
        Path file = dir.resolve("saves/world/serverconfig/jerry-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        return game.play(dir, lines);
    }

    private static List<String> lines(Object... parts) {
        List<String> all = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof List<?> many) many.forEach(line -> all.add((String) line));
            else all.add((String) part);
        }
        return all;
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    // Bones offered one after another to the nearest wolf: one in three tames it.
    private static final List<String> BONES = Collections.nCopies(25, ".use entity wolf");

    @Test
    void tamedWolvesBecomeJerryThenTomWhileStoryDaysRunTwiceAsFast() throws IOException {
        List<String> out = play("", lines("/summon wolf 1 64 1", ".give bone 64", BONES, ".look",
                "/jerry mode story", ".wait 220", ".give bone 64", BONES, ".wait 40", ".look", ".attack jerry:jerry",
                "/summon wolf 1 64 1", ".give bone 64", BONES, ".wait 40", ".look",
                "/time query daytime", ".wait 100", "/time query daytime",
                ".travel jerry:pickles_domain", ".wait 60", ".look", ".quit").toArray(String[]::new));
        String all = String.join("\n", out);
        // Before a mode is chosen no wolf takes a bone.
        assertEquals("[look] inventory: 0=minecraft:bone x64", game.line(out, "[look] inventory:"), all);
        assertTrue(has(out, "jerry:jerry \"Jerry\"") && has(out, "owner=Dev"), all);
        // Struck by his owner, Jerry whines.
        assertTrue(has(out, "[sound] minecraft:entity.wolf.whine"), all);
        assertTrue(out.stream().anyMatch(l -> l.contains("jerry:tom \"Tom\"") && l.contains("owner=Dev tamed=yes")), all);
        List<Long> times = out.stream().filter(l -> l.startsWith("[chat] The time is "))
                .map(l -> Long.parseLong(l.substring("[chat] The time is ".length()))).toList();
        assertEquals(2, times.size(), all);
        assertEquals(200L, times.get(1) - times.get(0), all);
        List<String> you = out.stream().filter(l -> l.startsWith("[look] ") && l.endsWith("(you)")).toList();
        // After a change of dimension Jerry is recalled to the player.
        List<String> there = out.subList(out.lastIndexOf(you.get(you.size() - 1)), out.size());
        assertTrue(there.stream().anyMatch(l -> l.contains("jerry:jerry \"Jerry\"") && l.contains("owner=Dev")), all);
    }

    @Test
    void hitsFromSixBlocksAwayAreCountedOnJerry() throws IOException {
        Path dir = Files.createTempDirectory("jerry-game");
        List<String> hit = List.of(".attack jerry:jerry", ".wait 12");
        game.play(dir, lines("/jerry mode story", ".wait 220", "/summon wolf 1 64 1", ".give bone 64", BONES, ".wait 40",
                "/jerry phase 2", ".tp 1 64 7", hit, hit, hit, "/save-all", ".quit").toArray(String[]::new));
        String saved = Files.readString(dir.resolve("saves/world/entities.snbt"));
        assertTrue(saved.contains("StrangeHits:3"), saved);
    }

    @Test
    void storyPlacesRefuseBreaksPlacementsPistonsAndBlastsAndTheDomainKeepsPlayersAlive() throws IOException {
        List<String> out = play("", "/jerry mode normal", ".wait 220",
                ".travel jerry:pickles_domain",
                ".break 2100 63 100", ".break 5 63 5", ".explode 2100 63 100 1", ".piston 2100 62 100 up",
                ".give torch 2", ".use block 2100 63 100", "/kill", ".look",
                ".travel jerry:catacombs", ".break 0 63 0", ".explode 0 63 0 1",
                ".travel minecraft:overworld", ".break 2100 63 100", ".use block 2 63 2", ".piston 3 62 3 up",
                "/kill", ".wait 200", ".look",
                "/summon jerry:fake_jerry 3 64 3", "/summon jerry:jerry 4 64 4", ".quit");
        String all = String.join("\n", out);
        assertTrue(has(out, "[block] minecraft:grass_block at 2100 63 100 stays"), all);
        assertTrue(has(out, "[block] broke minecraft:grass_block at 5 63 5"), all);
        assertTrue(has(out, "[block] explosion at 2100 63 100 destroyed 0 blocks"), all);
        assertTrue(has(out, "[block] piston at 2100 62 100 did not move"), all);
        assertTrue(has(out, "[block] minecraft:torch not placed"), all);
        assertTrue(has(out, "[block] minecraft:grass_block at 0 63 0 stays"), all);
        assertTrue(has(out, "[block] explosion at 0 63 0 destroyed 0 blocks"), all);
        // The domain's bounds protect only in the domain.
        assertTrue(has(out, "[block] broke minecraft:grass_block at 2100 63 100"), all);
        assertTrue(has(out, "[block] minecraft:torch placed"), all);
        assertTrue(has(out, "[block] piston at 3 62 3 pushed"), all);
        // In the domain the kill is refused; in the overworld the death starts the demise and the rebirth.
        String killed = out.get(out.indexOf(out.stream().filter(l -> l.startsWith("[chat] Killed Dev")).findFirst().orElseThrow()) + 1);
        assertFalse(killed.contains("pose=dying"), all);
        assertTrue(has(out, "[sound] jerry:rebirth"), all);
        assertFalse(out.stream().anyMatch(l -> l.endsWith("(you)") && l.contains("pose=dying")), all);
        // A loaded impostor nobody holds is refused; a real Jerry is admitted.
        assertTrue(has(out, "[chat] Unable to summon entity"), all);
        assertTrue(has(out, "[chat] Summoned new entity.jerry.jerry"), all);
        // The original-map setup stops where the opening world is absent.
        assertTrue(has(out, "The original opening world is missing."), all);
    }

    @Test
    void aBedJerryLiesOnStaysWithItsFloorWhileAnEmptyBedBreaks() {
        List<String> out = game.playAs("Dev", lines("/jerry mode story", ".wait 220", ".give white_bed 2",
                ".use block 3 63 3", ".use block -3 63 3", "/summon wolf 3 64.6 3", ".give bone 64",
                Collections.nCopies(25, ".use entity {summoned}"), ".wait 40", "/jerry phase 2",
                ".break 3 64 4", ".break 3 63 3", ".break -3 64 4", ".quit").toArray(String[]::new));
        String all = String.join("\n", out);
        assertTrue(has(out, "[block] minecraft:white_bed at 3 64 4 stays"), all);
        assertTrue(has(out, "[block] minecraft:grass_block at 3 63 3 stays"), all);
        assertTrue(has(out, "[block] broke minecraft:white_bed at -3 64 4"), all);
    }

    @Test
    void duringTheRescueABoneOfferedAtALitCandleOpensTheWay() throws IOException {
        List<String> out = play("", lines("/jerry mode story", ".wait 220",
                "/summon wolf 1 64 1", ".give bone 64", BONES, ".wait 40",
                "/jerry visit rescue", ".wait 20", ".give candle", ".use block 4 63 0",
                ".give flint_and_steel", ".use block 4 64 0", ".give bone 5", ".use block 4 64 0", ".look",
                ".wait 60", "/jerry visit status", ".quit").toArray(String[]::new));
        String all = String.join("\n", out);
        assertTrue(has(out, "[chat] Put a bone in the ritual"), all);
        assertTrue(has(out, "[look] inventory: 0=minecraft:bone x4"), all);
        // Forty ticks after the bone lies by the lit candle the ritual is ready.
        assertTrue(has(out, "[chat] The way is open."), all);
    }

    @Test
    void withoutDeathResetsWorldThePlayerDiesAndRespawns() throws IOException {
        List<String> out = play("deathResetsWorld = false\n", "/gamemode creative", "/jerry mode normal", ".wait 220",
                ".tp 20 64 20", "/kill", ".look", ".respawn", ".look", ".quit");
        String all = String.join("\n", out);
        assertNull(game.line(out, "[sound] jerry:rebirth"), all);
        List<String> you = out.stream().filter(l -> l.startsWith("[look] ") && l.endsWith("(you)")).toList();
        assertTrue(you.get(0).contains("at 20.0 64.0 20.0") && you.get(0).contains("pose=dying"), all);
        assertTrue(you.get(1).contains("at 0.5 64.0 0.5") && !you.get(1).contains("pose="), all);
    }

    @Test
    void afterTheGraceTimeCheatsAreCancelledAndPunished() throws IOException {
        List<String> out = play("cheatGraceMinutes = 0\n", "/gamemode creative", "/gamemode survival", "/give @s bone",
                "/jerry mode normal", ".wait 220", "/give @s bone", "/gamemode creative", ".wait 100", ".quit");
        String all = String.join("\n", out);
        // Before a mode is chosen nobody watches; afterwards both commands are refused and Mr. Pickles comes.
        assertEquals(1, out.stream().filter(l -> l.contains("game mode to Creative Mode")).count(), all);
        assertEquals(1, out.stream().filter(l -> l.startsWith("[chat] Gave 1 [minecraft:bone]")).count(), all);
        assertNotNull(game.line(out, "[sound] jerry:cheating"), all);
    }

    @Test
    void theSecondCheatAfterTheRebirthIsTheFatalStrike() throws IOException {
        List<String> out = play("cheatGraceMinutes = 0\n", "/jerry mode normal", "/gamemode creative", ".wait 400",
                "/give @s bone", ".wait 200", ".quit");
        String all = String.join("\n", out);
        // The first strike ends in the rebirth; the strike count outlives it, so the next cheat brings the last visit.
        assertNotNull(game.line(out, "[sound] jerry:trespass"), all);
        assertNotNull(game.line(out, "[sound] minecraft:entity.player.death"), all);
    }
}
