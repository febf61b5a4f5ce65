package com.evtenia.jerry.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.evtenia.jerry.game;
import org.junit.jupiter.api.Test;

// The mod's items in the running game: the witch hat at login, the spawn egg and a bone, the lure and its decoy,
// the hanging cage kit, its bait and packing it up; and the wardrobe's names for the hat.
class itemsTest {
    // The n-th `.look` inventory line (0-based).
    private static String inventory(List<String> out, int n) {
        return out.stream().filter(l -> l.startsWith("[look] inventory:")).skip(n).findFirst().orElse(null);
    }

    // Whether a `.look` line shows an entity (any id) with that text after its id.
    private static boolean looked(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.matches("\\[look] \\d+ " + java.util.regex.Pattern.quote(text) + ".*"));
    }

    @Test
    void itemsDoWhatTheirClassesSay() {
        List<String> out = game.playAs("ExampleUserA",
                ".look",
                "/jerry mode story", ".wait 210",
                ".give jerry:jerry_spawn_egg", ".use block 2 63 2", ".look",
                ".give bone", ".use entity {jerry:jerry}", ".look",
                ".give jerry:stitched_wolf", ".use block 4 63 4", ".look",
                ".use entity {jerry:stitched_wolf}", ".look",
                ".give jerry:hanging_cage", ".use block 2 63 -3", ".look",
                ".give salmon 2", ".use entity {jerry:hanging_cage}", ".use entity {jerry:hanging_cage}", ".look",
                ".give air", ".sneak on", ".use entity {jerry:hanging_cage}", ".sneak off", ".look",
                ".quit");
        String all = String.join("\n", out);
        assertEquals("[look] inventory: 0=jerry:witch_hat x1", inventory(out, 0), all);
        assertTrue(looked(out, "jerry:jerry \"entity.jerry.jerry\" at 2.5 64.0 2.5 owner=- tamed=no"), all);
        assertTrue(looked(out, "jerry:jerry \"Jerry\" at 2.5 64.0 2.5 owner=ExampleUserA tamed=yes"), all);
        // The lure places the decoy on the block and is used up; a click on the decoy gives it back.
        assertTrue(looked(out, "jerry:stitched_wolf \"entity.jerry.stitched_wolf\" at 4.5 64.0 4.5"), all);
        assertEquals("[look] inventory: empty", inventory(out, 3), all);
        assertEquals("[look] inventory: 0=jerry:stitched_wolf x1", inventory(out, 4), all);
        assertEquals(1, out.stream().filter(l -> l.contains(" jerry:stitched_wolf \"")).count(), all);
        // The kit hangs a cage; one fish baits it and a second is refused; sneaking empty-handed packs it up.
        assertTrue(looked(out, "jerry:hanging_cage \"entity.jerry.hanging_cage\" at 2.5 64.0 -2.5"), all);
        assertEquals("[look] inventory: empty", inventory(out, 5), all);
        assertEquals(1, out.stream().filter(l -> l.startsWith("[sound] minecraft:entity.item.pickup at 3 65 -2")).count(), all);
        assertEquals("[look] inventory: 0=minecraft:salmon x1", inventory(out, 6), all);
        // A baited cage packed up gives back the kit and the fish.
        assertEquals("[look] inventory: 0=jerry:hanging_cage x1 1=minecraft:salmon x1", inventory(out, 7), all);
        assertEquals(2, out.stream().filter(l -> l.contains(" jerry:hanging_cage \"")).count(), all);
    }

    @Test
    void onlyTheWardrobeNamesGetAndWearTheHat() {
        // Any case of an allowed name gets the hat at login and puts it on; another name gets none and can't wear it.
        List<String> allowed = game.playAs("exampleuserb", ".look", ".use", ".look", ".quit");
        assertEquals("[look] inventory: 0=jerry:witch_hat x1", inventory(allowed, 0), String.join("\n", allowed));
        assertEquals("[look] inventory: 39=jerry:witch_hat x1", inventory(allowed, 1), String.join("\n", allowed));
        List<String> other = game.playAs("ExampleUserC", ".look", ".give jerry:witch_hat", ".use", ".look", ".quit");
        assertEquals("[look] inventory: empty", inventory(other, 0), String.join("\n", other));
        assertEquals("[look] inventory: 0=jerry:witch_hat x1", inventory(other, 1), String.join("\n", other));
    }
}
