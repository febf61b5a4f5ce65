package com.evtenia.jerry.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evtenia.jerry.game;

// One cage kit per player: once a kit is crafted, later crafts and extra kit stacks are taken away each tick.
class oneoffTest {
    @Test
    void afterTheFirstCraftOnlyOneKitStackStays() {
        List<String> out = game.play(".give minecraft:iron_bars 8", ".craft jerry:hanging_cage", ".craft jerry:hanging_cage",
                ".give jerry:hanging_cage 2", ".wait 2", ".look", ".quit");
        String all = String.join("\n", out);
        assertEquals(List.of("[craft] took jerry:hanging_cage x1", "[craft] nothing to take"),
                out.stream().filter(l -> l.startsWith("[craft]")).toList(), all);
        // The given stack holds the first slot, so the crafted kit after it is taken away.
        assertTrue(out.contains("[look] inventory: 0=jerry:hanging_cage x2"), all);
    }
}
