package com.evtenia.jerry.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.evtenia.jerry.game;
import org.junit.jupiter.api.Test;

// The mod's entities in the running game: wolf remains dragged and carried, and the animation controllers of
// Jerry, Tom and a puppy registered once the client shows them.
class entitiesTest {
    @Test
    void remainsAreDraggedAndCarried() {
        List<String> out = game.playAs("Dev",
                "/summon jerry:wolf_remains 2 64 2", ".give air",
                ".use entity {summoned}", ".tp 0.5 64 -2", ".wait 40", ".look",
                ".sneak on", ".use entity {jerry:wolf_remains}", ".tp 0.5 64 -8", ".wait 2", ".look",
                ".quit");
        String all = String.join("\n", out);
        // Dragged: pulled from (2, 2) toward the player; carried: it rides above the player wherever they go.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:wolf_remains .* at 1\\.\\d 64\\.0 -0\\.\\d .*")), all);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:wolf_remains .* at 0\\.5 65\\.\\d -8\\.0 .*")), all);
    }

    @Test
    void animationControllersAreRegisteredInTheRunningGame() {
        List<String> out = game.playAs("Dev", "/summon jerry:jerry 2 64 2", "/summon jerry:tom -2 64 2",
                "/summon jerry:puppy 0 64 3", ".wait 1", ".look", ".quit");
        String all = String.join("\n", out);
        // Once the client has shown them, each has the controller its class registers.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:jerry .* controllers=body")), all);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:tom .* controllers=body")), all);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[look] \\d+ jerry:puppy .* controllers=puppy")), all);
    }
}
