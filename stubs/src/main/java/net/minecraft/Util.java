// Stand-in for Minecraft's Util: the game's clock and small helpers, for running the mod without the game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Util {
    private Util() {
    }

    // getMillis: a monotonic clock in milliseconds
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    // getNanos
    public static long m_137569_() {
        return System.nanoTime();
    }

    // memoize: each argument's result is computed once
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return argument -> cache.computeIfAbsent(argument, function);
    }
}
