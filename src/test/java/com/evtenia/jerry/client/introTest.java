package com.evtenia.jerry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtenia.jerry.game;

import java.util.List;

import org.junit.jupiter.api.Test;

// The game's start (the first in this test's JVM): the splash plays before the title screen, and the world is
// entered from the title screen.
class introTest {
    @Test
    void theSplashPlaysBeforeTheTitleScreen() {
        List<String> out = game.play(".quit");
        assertEquals(List.of("[screen] opened intro \"Jerry\"", "[screen] closed intro \"Jerry\"",
                "[screen] opened TitleScreen \"Minecraft\"", "[screen] closed TitleScreen \"Minecraft\"",
                "[screen] opened voting \"How do you want to play?\""),
                out.stream().filter(l -> l.startsWith("[screen] ")).limit(5).toList(), String.join("\n", out));
    }
}
