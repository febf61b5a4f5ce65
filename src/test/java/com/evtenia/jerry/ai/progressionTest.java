package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.evtenia.jerry.game;
import org.junit.jupiter.api.Test;

// Days driving the companion: Normal mode's three-day cycle and Jerry's recall in the running game, and the day
// clocks behind both modes (chronology for Story mode's phases, uneasiness for Normal mode's cycle).
class progressionTest {
    @Test
    void normalModeDaysChangeJerry() {
        List<String> lines = new ArrayList<>(List.of("/jerry mode normal", ".wait 210",
                "/summon minecraft:wolf 2 64 2", ".give bone 64"));
        // A wolf takes a bone one time in three; the tamed wolf becomes Jerry.
        for (int i = 0; i < 20; i++) lines.add(".use entity {summoned}");
        // Far from the player, Jerry is brought back; a night passing and a skipped day move his cycle on.
        lines.addAll(List.of(".wait 5", "/jerry phase", ".tp 100 64 100", ".wait 40", ".look",
                "/time set 23900", ".wait 200", "/jerry phase",
                "/time add 24000", ".wait 2", "/jerry phase", ".quit"));
        List<String> out = game.playAs("Dev", lines.toArray(String[]::new));
        List<String> phases = out.stream().filter(l -> l.startsWith("[chat] Normal Mode")).toList();
        String all = String.join("\n", out);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:jerry \"Jerry\" at 10\\d\\.\\d 64\\.0 10\\d\\.\\d owner=Dev .*")), all);
        assertEquals(3, phases.size(), all);
        assertTrue(phases.get(0).startsWith("[chat] Normal Mode — day 1. Something is off"), all);
        assertTrue(phases.get(1).startsWith("[chat] Normal Mode — day 2. Jerry is becoming more restless"), all);
        assertTrue(phases.get(2).startsWith("[chat] Normal Mode — day 3. Jerry is hunting"), all);
    }

    @Test
    void storyPhasesFollowTheDays() {
        chronology clock = new chronology(1);
        clock.tick(100L, 1);
        assertEquals(1, clock.phase());
        // One phase a day; a jump of several days still moves one phase per tick.
        clock.tick(24_100L, 1);
        assertEquals(2, clock.phase());
        clock.tick(5 * 24_000L, 1);
        assertEquals(3, clock.phase());
        assertEquals(5, clock.ageDays());
        // Two days per phase: the first day is not enough.
        chronology slow = new chronology(1);
        slow.tick(0L, 2);
        slow.tick(24_000L, 2);
        assertEquals(1, slow.phase());
        slow.tick(48_000L, 2);
        assertEquals(2, slow.phase());
        // A maximum holds the phase, and lowering it pulls the phase down at once.
        slow.tick(96_000L, 2, 2);
        assertEquals(2, slow.phase());
        slow.tick(96_000L, 2, 1);
        assertEquals(1, slow.phase());
        // Past phase 6 a repeating clock starts a new cycle; one that does not repeat stays at 6.
        chronology late = new chronology(6);
        late.tick(0L, 1);
        late.tick(24_000L, 1);
        assertEquals(1, late.phase());
        assertEquals(2, late.cycle());
        chronology last = new chronology(6);
        last.tick(0L, 1, 6, false);
        last.tick(24_000L, 1, 6, false);
        assertEquals(6, last.phase());
        assertEquals(chronology.Period.EVENING, chronology.period(36_500L));
    }

    @Test
    void normalModeRunsAThreeDayCycle() {
        uneasiness clock = new uneasiness();
        assertEquals(1, clock.advance(5_000L));
        assertEquals(2, clock.advance(24_000L));
        assertEquals(3, clock.advance(50_000L));
        assertEquals(1, clock.advance(72_000L));
        assertEquals(1L, clock.cycle());
        // Time running backwards adds no day; skipping ahead adds every day skipped.
        assertEquals(1, clock.advance(10_000L));
        assertEquals(3, clock.advance(10_000L + 2 * 24_000L));
    }
}
