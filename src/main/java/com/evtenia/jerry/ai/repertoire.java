/*
 * Builds once, during class initialisation, a fixed list pairing every spoken phrase the companion
 * accepts with the request it maps to. Nested loops over numeric ranges, directions, expressions
 * and items each generate a block of phrases, all prefixed with "Jerry, ". The list keeps that
 * generation order, and entries() hands out the same immutable list every time.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayList;
import java.util.List;

public final class repertoire {
    public record Entry(String phrase, request action) {}

    /**
     * create runs during class initialisation and reads request's DIRECTIONS, EXPRESSIONS and
     * ITEMS at that point.
     */
    private static final List<Entry> ENTRIES = create();

    private repertoire() {}

    public static List<Entry> entries() { return ENTRIES; }

    private static List<Entry> create() {
        List<Entry> list = new ArrayList<>();
        // Each of the 8 directions yields 32 walk and 30 look phrases, 496 in all; the direction
        // index is stored as the variant.
        for (int direction = 0; direction < 8; direction++) {
            for (int distance = 1; distance <= 32; distance++) {
                add(list, "walk " + distance + " blocks " + request.DIRECTIONS[direction],
                        request.Kind.MOVE, distance, direction, "");
            }
            for (int seconds = 1; seconds <= 30; seconds++) {
                add(list, "look " + request.DIRECTIONS[direction] + " for " + seconds + " seconds",
                        request.Kind.LOOK, seconds, direction, "");
            }
        }
        for (int seconds = 1; seconds <= 120; seconds++) {
            add(list, "wait " + seconds + " seconds", request.Kind.WAIT, seconds, 0, "");
        }
        // Expression indexes 0 to 8 times 30 durations give 270 FACE phrases.
        for (int face = 0; face < 9; face++) {
            for (int seconds = 1; seconds <= 30; seconds++) {
                add(list, "look " + request.EXPRESSIONS[face] + " for " + seconds + " seconds",
                        request.Kind.FACE, seconds, face, "");
            }
        }
        // Variant 0 means slowly and 1 means quickly, with the count as the amount.
        for (int speed = 0; speed < 2; speed++) {
            for (int count = 1; count <= 20; count++) {
                add(list, "bark " + count + " times " + (speed == 0 ? "slowly" : "quickly"),
                        request.Kind.BARK, count, speed, "");
            }
        }
        for (int distance = 1; distance <= 16; distance++) {
            add(list, "follow me at " + distance + " blocks", request.Kind.FOLLOW_DISTANCE, distance, 0, "");
        }
        // Radii 2 to 24 give 23 guard phrases plus 46 patrol phrases, with variant 0 meaning
        // clockwise.
        for (int radius = 2; radius <= 24; radius++) {
            add(list, "guard this spot within " + radius + " blocks", request.Kind.GUARD, radius, 0, "");
            for (int direction = 0; direction < 2; direction++) {
                add(list, "patrol " + (direction == 0 ? "clockwise" : "counterclockwise") + " at " + radius + " blocks",
                        request.Kind.PATROL, radius, direction, "");
            }
        }
        for (int radius = 2; radius <= 16; radius++) {
            for (int count = 1; count <= 12; count++) {
                // Unlike the other kinds, CIRCLE puts the count in the amount and the radius in
                // the variant.
                add(list, "circle me " + count + " times at " + radius + " blocks", request.Kind.CIRCLE, count, radius, "");
            }
        }
        // Steps of 15 from 15 to 180 give 12 angles per side; variant 0 means left.
        for (int side = 0; side < 2; side++) {
            for (int degrees = 15; degrees <= 180; degrees += 15) {
                add(list, "turn " + (side == 0 ? "left" : "right") + " " + degrees + " degrees",
                        request.Kind.TURN, degrees, side, "");
            }
        }
        // Each item gets 64 phrases, with its id in the item field, in the map's iteration order.
        request.ITEMS.forEach((name, id) -> {
            for (int amount = 1; amount <= 64; amount++) {
                add(list, "bring me " + amount + " " + name, request.Kind.FETCH_ITEM, amount, 0, id);
            }
        });
        // The copy is unmodifiable, so callers of entries() cannot change the shared list.
        return List.copyOf(list);
    }

    private static void add(List<Entry> list, String phrase, request.Kind kind, int amount, int variant, String item) {
        list.add(new Entry("Jerry, " + phrase, new request(kind, amount, variant, item)));
    }
}
