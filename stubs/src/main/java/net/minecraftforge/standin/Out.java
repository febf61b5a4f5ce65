// Stand-in launcher: prints the host's tagged lines ([chat], [error], ...) to the console, one line each.
package net.minecraftforge.standin;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;

final class Out {
    // Errors printed since the last console line, and how often each came again (a tick handler may throw every tick).
    private static final Set<String> shown = new HashSet<>();
    private static final Map<String, Integer> repeats = new LinkedHashMap<>();

    private Out() {
    }

    // One tagged line; the other host stand-ins print theirs to System.out the same way.
    static void line(String tag, String text) {
        System.out.println("[" + tag + "] " + text);
    }

    // An exception a handler threw: its innermost cause with its message; the game goes on.
    static void error(Throwable thrown) {
        error(thrown, null);
    }

    static void error(Throwable thrown, Event event) {
        Throwable cause = thrown;
        while ((cause instanceof InvocationTargetException || cause instanceof ExceptionInInitializerError)
                && cause.getCause() != null) cause = cause.getCause();
        StringBuilder text = new StringBuilder(describe(cause));
        // The causes, innermost last, each once (a wrapper often repeats its cause's message).
        for (Throwable inner = cause.getCause(); inner != null && inner != inner.getCause(); inner = inner.getCause())
            if (inner.getMessage() == null || !text.toString().contains(inner.getMessage()))
                text.append("; caused by ").append(describe(inner));
        if (event != null) text.append(" (in ").append(event.getClass().getSimpleName()).append(")");
        String once = text.toString();
        synchronized (shown) {
            if (!shown.add(once)) {
                repeats.merge(once, 1, Integer::sum);
                return;
            }
        }
        line("error", once);
        // -Dstandin.trace=true also prints where it was thrown, to standard error.
        if (Boolean.getBoolean("standin.trace")) thrown.printStackTrace();
    }

    // After each console line: one line for each error that came again, with how many more times.
    static void endOfLine() {
        synchronized (shown) {
            repeats.forEach((text, times) -> line("error", "repeated " + times + " more time" + (times == 1 ? "" : "s") + ": " + text));
            repeats.clear();
            shown.clear();
        }
    }

    private static String describe(Throwable thrown) {
        return thrown.getClass().getName() + (thrown.getMessage() == null ? "" : ": " + thrown.getMessage());
    }

    // Runs a piece of game work; what it throws is printed and the game goes on.
    static void guarded(Runnable work) {
        try {
            work.run();
        } catch (Throwable thrown) {
            error(thrown);
        }
    }
}
