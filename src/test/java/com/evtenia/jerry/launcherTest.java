package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

// The start: the launcher loads the mod, starts the world with one player and runs the console.
class launcherTest {
    @Test
    void helpIsPrintedAndThePlayerIsListed() {
        List<String> out = game.play("/jerry help", ".look", ".quit");
        assertNotNull(game.line(out, "[chat] /jerry mode"), String.join("\n", out));
        assertNotNull(out.stream().filter(l -> l.startsWith("[look] ") && l.endsWith("(you)")).findFirst().orElse(null));
    }
}
