package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.jerry.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

// The scene helper that was missing, through the scenes that call it: a chapter's trap and fallen-log bridge are
// staged into the scene's Edits, which keep them from the player's hands, and a later build stays clear of them
// (staging).
class scenesTest {
    @Test
    void scenesStageTheirBlocks() {
        List<String> lines = new ArrayList<>(List.of("/jerry mode story", ".wait 220", "/summon wolf 1 64 1", ".give bone 64"));
        // A wolf takes a bone one time in three; the tamed wolf becomes Jerry.
        lines.addAll(Collections.nCopies(25, ".use entity wolf"));
        // The trap goes up five blocks north of the player; the bridge chapter builds another one further north,
        // and its log across a pit seven blocks south.
        lines.addAll(List.of(".wait 40", ".tp 0.5 64 0.5", "/jerry scene play", ".break 0 70 -5", ".break 2 68 -5",
                "/jerry scene bridge", ".wait 100", ".break 0 70 -12", ".break 0 64 7", ".break 0 63 7", ".quit"));
        List<String> out = game.play(lines.toArray(String[]::new));
        String all = String.join("\n", out);
        for (String kept : List.of("spruce_planks at 0 70 -5", "iron_bars at 2 68 -5", "spruce_planks at 0 70 -12",
                "oak_log at 0 64 7", "air at 0 63 7"))
            assertTrue(out.contains("[block] minecraft:" + kept + " stays"), kept + "\n" + all);
    }
}
