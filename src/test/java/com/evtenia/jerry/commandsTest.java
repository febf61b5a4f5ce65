package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The /jerry command jobs typed at the console: settings, mode (and its vote window), orders, phase and its forcing
// forms, reveal, night, ritual, scene, visit and ending in Story mode with a tamed Jerry, the refusal in Normal mode,
// and the defense ending's push.
class commandsTest {
    private static List<String> normal;
    private static List<String> story;

    @BeforeAll
    static void play() {
        List<String> lines = new ArrayList<>(List.of("/jerry mode normal", ".click Normal Mode", ".wait 220",
                ".give minecraft:bone 64"));
        // A wild wolf takes a bone one time in three; the tamed one becomes Jerry within 20 ticks.
        for (int i = 0; i < 24; i++) lines.add(".use entity minecraft:wolf");
        lines.addAll(List.of(".wait 30", "/jerry phase", "/jerry phase 3", "/jerry mood hostile", ".quit"));
        normal = game.play(lines.toArray(String[]::new));
        story = game.play("/jerry mode story", ".click Story Mode", ".wait 220",
                ".give jerry:jerry_spawn_egg", ".use block 2 63 2", ".give minecraft:bone", ".use entity jerry:jerry",
                "/jerry settings", ".esc", "/jerry orders",
                "/jerry phase", "/phase", "/jerry phase 3", "/jerry mood hostile", "/jerry stage 2", "/jerry phase 7",
                "/jerry night", "/jerry ritual",
                "/jerry visit", "/jerry visit fake", "/jerry visit status",
                "/jerry scene list", "/jerry scene meet", "/jerry scene status", ".look", "/jerry scene nosuch",
                ".suggest \"/jerry scene \"", "/jerry ritual",
                "/jerry reveal", "/jerry ending", "/jerry ending death", ".wait 5", ".quit");
    }

    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), line + " not in:\n" + String.join("\n", out));
    }

    @Test
    void settingsOpenThePreferences() {
        has(story, "[screen] opened preferences \"Jerry\"");
    }

    @Test
    void theVotedModeDecidesTheStatus() {
        has(story, "[chat] Story Mode — day 1. Companion. Jerry has not disturbed a bed at home yet.");
        has(normal, "[chat] Normal Mode — day 1. Something is off about Jerry. The next ritual day is 6.");
    }

    @Test
    void theVoteWindowClosesWithNobodyToVoteAndCountsOnlyThoseWhoCan() {
        // A vote whose only voter turned spectator lapses: the next vote runs its own 200-tick window.
        List<String> lapsed = game.play("/jerry mode story", ".wait 5", "/gamemode spectator", ".wait 250",
                "/gamemode survival", "/jerry mode normal", ".wait 2", "/jerry help", ".quit");
        has(lapsed, "[chat] Choose Story or Normal before starting.");
        // A dead player is among the voters, so his vote is taken and settles the mode.
        List<String> dead = game.play("/kill", ".wait 2", "/jerry mode normal", ".wait 220", "/jerry help", ".quit");
        assertTrue(dead.stream().anyMatch(l -> l.startsWith("[chat] Jerry changes over three days")), String.join("\n", dead));
    }

    @Test
    void ordersListThePhrases() {
        has(story, "[chat] Say it aloud or type it in chat. No slash needed.");
    }

    @Test
    void phaseReportsAlsoAtTopLevel() {
        assertEquals(2, story.stream().filter(l -> l.startsWith("[chat] Story Mode — day 1. Companion.")).count());
    }

    @Test
    void phaseMoodAndStageForceJerryOnlyInStoryMode() {
        has(story, "[chat] Jerry's behavior: Territorial.");
        has(story, "[chat] Jerry's behavior: Predatory.");
        // stage 2 runs phase 4
        has(story, "[chat] Jerry's behavior: Jealous.");
        has(story, "[chat] Integer must not be more than 6, found 7");
        has(normal, "[chat] Jerry follows the three-day cycle in Normal Mode.");
        // mood needs Story mode, so Normal mode does not know the word
        has(normal, "[chat] Incorrect argument for command");
    }

    @Test
    void revealSlams() {
        assertTrue(story.stream().anyMatch(l -> l.startsWith("[sound] jerry:slam")), String.join("\n", story));
    }

    @Test
    void nightIsRefusedWhileJerryNeverLands() {
        // Jerry's tick stops at the absent protected grip samples, so he is never on the ground.
        has(story, "[chat] Jerry needs dry ground and a moment to himself.");
    }

    @Test
    void ritualWaitsForTheEncounter() {
        has(story, "[chat] An unexpected error occurred trying to execute that command: Missing original ritual room");
        has(story, "[chat] Finish the current encounter before starting another ritual.");
    }

    @Test
    void sceneStartsTheChapterWithTheFake() {
        has(story, "[chat] Meet the false Jerry.");
        has(story, "[chat] Current scene: Meet the false Jerry");
        assertTrue(story.stream().anyMatch(l -> l.startsWith("[look] ") && l.contains(" jerry:fake_jerry ")));
        has(story, "[chat] No scene called 'nosuch'. Use /jerry scene to choose one.");
        assertTrue(story.stream().anyMatch(l -> l.startsWith("[suggest] ") && l.contains(" meet ")));
    }

    @Test
    void visitBringsTheFake() {
        has(story, "[chat] /jerry visit fake — Meet the false Jerry");
        has(story, "[chat] Fake Jerry is nearby.");
        has(story, "[chat] The other dog is keeping up appearances until the next morning.");
    }

    @Test
    void endingDeathStartsDying() {
        has(story, "[chat] Jump straight to an ending. Some of them start the world again.");
        assertTrue(story.stream().anyMatch(l -> l.startsWith("[sound] minecraft:entity.player.death")));
    }

    @Test
    void theDefenseEndingsActorStaysWhereThePushLeftIt() {
        List<String> lines = new ArrayList<>(List.of("/jerry mode normal", ".wait 220", "/jerry ending defense", ".wait 170"));
        for (int i = 0; i < 30; i++) lines.addAll(List.of(".look", ".wait 1"));
        List<String> out = game.play(lines.toArray(String[]::new));
        String all = String.join("\n", out);
        // The actor's distance from the player, who stands at 0.5 64 0.5, tick by tick through and after the push.
        Pattern actor = Pattern.compile("\\[look] \\d+ jerry:actor \"[^\"]*\" at (\\S+) \\S+ (\\S+) .*");
        List<Double> far = out.stream().map(actor::matcher).filter(Matcher::matches)
                .map(m -> Math.hypot(Double.parseDouble(m.group(1)) - 0.5, Double.parseDouble(m.group(2)) - 0.5)).toList();
        assertEquals(30, far.size(), all);
        for (int i = 1; i < far.size(); i++) assertTrue(far.get(i) > far.get(i - 1) - 1.0, all);
    }
}
