package com.evtenia.jerry.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evtenia.jerry.game;

// What the client does with the server's cue packets that the console reaches: the clips the server's music plays
// every 7000 ticks once a mode is chosen reach the speakers (the curtains of a death are in clientTest).
class packetsTest {
    @Test
    void cueClipsReachTheSpeakers() {
        List<String> out = game.play("/jerry mode normal", ".wait 220", ".wait 14100", ".quit");
        String all = String.join("\n", out);
        // The two clips take turns.
        assertTrue(out.contains("[sound] jerry:key"), all);
        assertTrue(out.contains("[sound] jerry:excuse"), all);
    }
}
