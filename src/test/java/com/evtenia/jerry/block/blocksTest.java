package com.evtenia.jerry.block;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import com.evtenia.jerry.game;
import org.junit.jupiter.api.Test;

// The mod's blocks in the running game: cage bars that no closed cage claims go after 100 ticks; the mural and the
// nightmare wall can't be broken outside creative.
class blocksTest {
    @Test
    void blocksDoWhatTheirClassesSay() {
        List<String> out = game.playAs("Dev",
                "/setblock 3 64 3 jerry:cage_bar", "/setblock 3 64 5 jerry:cage_bar",
                "/setblock 5 64 3 jerry:ritual_mural", "/setblock 7 64 3 jerry:nightmare_wall",
                ".wait 50", ".break 3 64 5", ".break 5 64 3", ".break 7 64 3",
                ".wait 60", ".break 3 64 3",
                "/gamemode creative", ".break 5 64 3", ".quit");
        String all = String.join("\n", out);
        assertNotNull(game.line(out, "[block] broke jerry:cage_bar at 3 64 5"), all);
        assertNotNull(game.line(out, "[block] broke minecraft:air at 3 64 3"), all);
        assertNotNull(game.line(out, "[block] jerry:ritual_mural at 5 64 3 stays"), all);
        assertNotNull(game.line(out, "[block] jerry:nightmare_wall at 7 64 3 stays"), all);
        assertNotNull(game.line(out, "[block] broke jerry:ritual_mural at 5 64 3"), all);
    }
}
