// Stand-in for Minecraft's Util: the game's clock and small helpers, for running the mod without the game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Util {
    private Util() {
    }

    // The game's clock in nanoseconds. The console runs ticks faster than real time, so the launcher moves it
    // on by 50 ms per client tick (advance) and timed fades and animations keep step with the game's ticks.
    private static volatile long nanos = System.nanoTime();

    // getMillis: a monotonic clock in milliseconds
    public static long m_137550_() {
        return nanos / 1_000_000L;
    }

    // getNanos
    public static long m_137569_() {
        return nanos;
    }

    // Moves the game's clock on by the given milliseconds.
    public static synchronized void advance(long millis) {
        nanos += millis * 1_000_000L;
    }

    // memoize: each argument's result is computed once
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return argument -> cache.computeIfAbsent(argument, function);
    }
}
