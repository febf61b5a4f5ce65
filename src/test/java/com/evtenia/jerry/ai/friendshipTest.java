package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evtenia.jerry.game;

// Orders for Tom, typed in chat: sit and follow, and requests and chains carried out over the next ticks
// (walking, barking, fetching), with the repeat and cooldown rule every route shares.
class friendshipTest {
    private static final Pattern TOM = Pattern.compile("\\[look] \\d+ jerry:tom \"Tom\" at (\\S+) (\\S+) (\\S+) .*");
    private static List<String> out;

    @BeforeAll
    static void play() {
        List<String> lines = new ArrayList<>(List.of("/jerry mode story", ".wait 220",
                ".give jerry:jerry_spawn_egg", ".use block 3 63 3", ".give minecraft:bone", ".use entity jerry:jerry",
                "/summon minecraft:wolf 0 64 -3", ".give minecraft:bone 64"));
        // A wolf takes a bone one time in three; the second tamed wolf becomes Tom.
        lines.addAll(Collections.nCopies(24, ".use entity minecraft:wolf"));
        lines.addAll(List.of(".wait 20",
                "Tom, follow me", ".tp 12 64 -3", ".wait 100", ".look",         // 0: beside the player
                "Tom, sit", ".wait 5", ".tp 0 64 -3", ".wait 60", ".look",       // 1: sits where he was
                "Tom, walk 5 blocks north", ".wait 100", ".look",                // 2: five blocks north of that
                "Tom, bark 3 times", ".wait 140", ".look",
                ".give minecraft:apple 3", ".drop", ".tp 0 64 -10",
                "Tom, bring me 3 apples", ".wait 200", ".look",
                "Tom, walk 3 blocks north then bark 2 times", ".wait 200", ".look",
                "Tom, sit", "Tom, follow me", ".wait 5", ".tp 10 64 -10", ".wait 60", ".look", // 6: the follow came too soon
                "Tom, follow me", ".wait 40", "Tom, follow me", ".look",
                ".quit"));
        out = game.play(lines.toArray(String[]::new));
    }

    @Test
    void sitAndFollowMoveTomOrHoldHim() {
        double[] follow = tom(0);
        assertTrue(distance(follow, 12, -3) < 4.5, String.join("\n", out));
        assertTrue(!look(0).contains(" sitting"), look(0));
        assertTrue(look(1).contains(" sitting") && distance(tom(1), follow[0], follow[2]) < 0.5, look(1));
    }

    @Test
    void requestsWalkBarkAndFetch() {
        assertEquals(-5.0, tom(2)[2] - tom(1)[2], 1.1, look(2));
        assertEquals(tom(1)[0], tom(2)[0], 0.5, look(2));
        // One sound as Tom starts listening, then the three barks.
        assertEquals(4, sounds("[chat] <Dev> Tom, bark 3 times"), String.join("\n", out));
        assertTrue(out.contains("[look] inventory: 0=minecraft:apple x3"), String.join("\n", out));
    }

    @Test
    void aChainWalksThenBarks() {
        assertEquals(-3.0, tom(5)[2] - tom(4)[2], 1.1, look(5));
        assertEquals(3, sounds("[chat] <Dev> Tom, walk 3 blocks north then bark 2 times"), String.join("\n", out));
    }

    @Test
    void anOrderInsideTheCooldownAndARepeatAreDropped() {
        assertTrue(look(6).contains(" sitting") && distance(tom(6), 10, -10) > 5, look(6));
        // The third "Tom, follow me" is heard (one listening sound); the same words 40 ticks later are not.
        assertEquals(1, sounds("[chat] <Dev> Tom, follow me", 2), String.join("\n", out));
    }

    // The n-th .look's line for Tom.
    private static String look(int n) {
        return out.stream().filter(l -> TOM.matcher(l).matches()).skip(n).findFirst().orElseThrow();
    }

    private static double[] tom(int n) {
        Matcher at = TOM.matcher(look(n));
        at.matches();
        return new double[] {Double.parseDouble(at.group(1)), Double.parseDouble(at.group(2)), Double.parseDouble(at.group(3))};
    }

    private static double distance(double[] at, double x, double z) {
        return Math.hypot(at[0] - x, at[2] - z);
    }

    // Tom's sounds between the first (or the given occurrence of a) chat line and the next look, the listening sound
    // printed just before the chat line included.
    private static long sounds(String chat) {
        return sounds(chat, 0);
    }

    private static long sounds(String chat, int occurrence) {
        int start = -1;
        for (int i = 0, seen = 0; i < out.size(); i++)
            if (out.get(i).equals(chat) && seen++ == occurrence) start = i;
        long count = out.get(start - 1).startsWith("[sound] minecraft:entity.wolf.ambient") ? 1 : 0;
        for (int i = start + 1; i < out.size() && !out.get(i).startsWith("[look]"); i++)
            if (out.get(i).startsWith("[sound] minecraft:entity.wolf.ambient")) count++;
        return count;
    }
}
