/*
 * Holds the timed cue sheets for two scripted speech sequences and a lone joke line, and derives
 * lengths from them. Each Line is a sound name, a start tick within its sequence and a length in
 * ticks.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.sounds;

import java.util.List;
import java.util.stream.Stream;

public final class dialogue {
    public record Line(String sound, int tick, int duration) {}

    public static final List<Line> INSPECTION = List.of(
            new Line("patience", 0, 173),
            new Line("displeasure", 240, 110),
            new Line("deadline", 400, 168),
            new Line("conduit", 840, 171),
            new Line("departure", 1200, 56));

    public static final Line JOKE = new Line("joke", 0, 99);
    public static final List<Line> RETURN = List.of(
            new Line("inevitable", 0, 109), new Line("defiance", 120, 73),
            new Line("silence", 280, 56), new Line("ultimatum", 380, 102));

    private dialogue() {}

    /**
     * Passes the name through sounds.name, then searches INSPECTION, then RETURN, then JOKE. The
     * first match wins, and an unmatched name yields 0.
     */
    public static int duration(String sound) {
        sound = sounds.name(sound);
        for (Line line : INSPECTION) if (line.sound().equals(sound)) return line.duration();
        for (Line line : RETURN) if (line.sound().equals(sound)) return line.duration();
        return JOKE.sound().equals(sound) ? JOKE.duration() : 0;
    }

    public static int inspectionEnd() { return end(INSPECTION); }
    public static int returnEnd() { return end(RETURN); }
    /**
     * Takes the latest end tick, not the last start. For example, INSPECTION ends at 1200+56=1256,
     * and an empty list gives 0.
     */
    private static int end(List<Line> lines) {
        return lines.stream().mapToInt(line -> line.tick() + line.duration()).max().orElse(0);
    }
    /**
     * JOKE is left out of this list.
     */
    public static List<Line> all() { return Stream.concat(INSPECTION.stream(), RETURN.stream()).toList(); }
}
