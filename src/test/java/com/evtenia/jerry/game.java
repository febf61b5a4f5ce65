package com.evtenia.jerry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.standin.Launcher;

// Test helper: plays console lines in the stand-in game, in a fresh game directory, and returns what it printed.
public final class game {
    private game() {
    }

    public static List<String> play(String... lines) {
        try {
            Path dir = Files.createTempDirectory("jerry-game");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Launcher.run(Arrays.asList(lines), new PrintStream(bytes, true, StandardCharsets.UTF_8), "Dev", dir);
            return bytes.toString(StandardCharsets.UTF_8).lines().toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first printed line that starts with the prefix, or null. */
    public static String line(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }
}
