/*
 * Collects per-player votes between two modes and settles them once a 200-tick window has passed,
 * requiring a strict majority of the players now online.
 */
package com.evtenia.jerry.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ballot {
    public enum Mode { STORY, NORMAL }
    private final Map<UUID, Mode> votes = new HashMap<>();
    private long opened = -1;

    public void vote(UUID player, Mode mode, long tick) {
        votes.put(player, mode);
        // The window opens on the first vote; later votes do not push it back.
        if (opened < 0) opened = tick;
    }

    public Mode choice(UUID player) { return votes.get(player); }
    public int count(Set<UUID> online, Mode mode) { return (int) online.stream().filter(id -> votes.get(id) == mode).count(); }

    public Mode result(Set<UUID> online, long tick) {
        // Votes from players who went offline are dropped; if none remain the window closes again.
        votes.keySet().retainAll(online);
        if (opened < 0) return null;
        if (votes.isEmpty()) {
            opened = -1;
            return null;
        }
        // A tick earlier than the opening restarts the window from that tick.
        if (tick < opened) opened = tick;
        if (tick - opened < 200) return null;
        for (Mode mode : Mode.values()) {
            // Strict majority: with 5 online, 3 votes are needed; a 2-2 split among 4 yields null.
            if (count(online, mode) > online.size() / 2) return mode;
        }
        return null;
    }

    /**
     * Rounds up to whole seconds of 20 ticks: 150 ticks left gives 8, and before any vote it
     * reports the full 10.
     */
    public int secondsLeft(long tick) { return opened < 0 ? 10 : (int) Math.max(0, (opened + 200 - tick + 19) / 20); }
}
