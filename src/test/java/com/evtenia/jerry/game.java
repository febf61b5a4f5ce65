package com.evtenia.jerry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.standin.Launcher;

// Test helper: plays console lines in the stand-in game, in a fresh game directory, and returns what it printed.
public final class game {
    private game() {
    }

    public static List<String> play(String... lines) {
        try {
            return play(Files.createTempDirectory("jerry-game"), lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Plays the lines in the given game directory: a later play there finds the world this one saved.
    public static List<String> play(Path dir, String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher.run(Arrays.asList(lines), new PrintStream(bytes, true, StandardCharsets.UTF_8), "Dev", dir);
        return bytes.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /**
     * Plays the lines as the named player. In a line, {type} (e.g. {jerry:jerry}) becomes the id of the last
     * entity of that type that `.look` printed before it, and {summoned} the id that /summon last reported.
     */
    public static List<String> playAs(String name, String... lines) {
        try {
            Path dir = Files.createTempDirectory("jerry-game");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Iterator<String> lazy = new Iterator<>() {
                private int next;

                public boolean hasNext() {
                    return next < lines.length;
                }

                public String next() {
                    Matcher ref = Pattern.compile("\\{([a-z_:]+)}").matcher(lines[next++]);
                    return ref.replaceAll(m -> lastId(bytes.toString(StandardCharsets.UTF_8), m.group(1)));
                }
            };
            List<String> played = new AbstractList<>() {
                public String get(int index) {
                    return lines[index];
                }

                public int size() {
                    return lines.length;
                }

                public Iterator<String> iterator() {
                    return lazy;
                }
            };
            Launcher.run(played, new PrintStream(bytes, true, StandardCharsets.UTF_8), name, dir);
            return bytes.toString(StandardCharsets.UTF_8).lines().toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lastId(String printed, String type) {
        String id = "none";
        String pattern = type.equals("summoned") ? "\\[chat] Summoned new .* \\(id (\\d+)\\)" : "\\[look] (\\d+) " + Pattern.quote(type) + " ";
        Matcher seen = Pattern.compile(pattern).matcher(printed);
        while (seen.find()) id = seen.group(1);
        return id;
    }

    /** The first printed line that starts with the prefix, or null. */
    public static String line(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }
}
