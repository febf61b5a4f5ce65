/*
 * Remembers what the dog last noticed about its owner and surroundings (one object per player)
 * and turns the next set of facts into a short notice of what changed, for an autonomous request.
 * The first observation only sets the baseline. Small drifts in the numbers are ignored, and a
 * quiet stretch of ten minutes brings one plain summary of the scene. A blank notice means there
 * is nothing worth saying.
 */
package com.evtenia.jerry.ai.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class awareness {
    /** Game ticks without a notice after which the scene is summarised once: ten minutes. */
    private static final long QUIET = 12_000L;
    /** Notices travel as the owner's words, which are cut at 256 characters. */
    private static final int LIMIT = 240;
    /** Health changes smaller than this are not worth a notice; other numbers count any change. */
    private static final int HEALTH_STEP = 2;

    private final Map<String, String> last = new LinkedHashMap<>();
    private long lastNotice;

    public awareness() {
    }

    /**
     * Facts are compared in their given order. Health must move by at least 2; "nearby" is a
     * comma-separated list, reported as what arrived and what left; any other fact is reported
     * when its text changes. A fact missing now is kept at its last value.
     */
    public String observe(LinkedHashMap<String, String> facts, long gameTime) {
        if (facts == null || facts.isEmpty()) return "";
        boolean first = last.isEmpty();
        List<String> changes = new ArrayList<>();
        for (Map.Entry<String, String> fact : facts.entrySet()) {
            String name = fact.getKey();
            String now = fact.getValue() == null ? "" : fact.getValue().strip();
            String before = last.get(name);
            if (first || before == null) {
                last.put(name, now);
                continue;
            }
            String change = change(name, before, now);
            if (change != null) {
                changes.add(change);
                last.put(name, now);
            }
        }
        // The baseline starts the quiet clock; a clock that went back (a new world) restarts it.
        if (first || gameTime < lastNotice) {
            lastNotice = gameTime;
            if (first) return "";
        }
        if (!changes.isEmpty()) {
            lastNotice = gameTime;
            return cut("noticed: " + String.join("; ", changes));
        }
        if (gameTime - lastNotice >= QUIET) {
            lastNotice = gameTime;
            List<String> scene = new ArrayList<>();
            for (Map.Entry<String, String> fact : last.entrySet())
                if (!fact.getValue().isEmpty()) scene.add(fact.getKey() + "=" + fact.getValue());
            return cut("quiet for a while; " + String.join("; ", scene));
        }
        return "";
    }

    /** The change worth reporting, or null. */
    private static String change(String name, String before, String now) {
        if (before.equals(now)) return null;
        if (name.equals("nearby")) {
            Set<String> was = set(before), is = set(now);
            Set<String> arrived = new LinkedHashSet<>(is);
            arrived.removeAll(was);
            Set<String> left = new LinkedHashSet<>(was);
            left.removeAll(is);
            List<String> parts = new ArrayList<>();
            if (!arrived.isEmpty()) parts.add("nearby now " + String.join(", ", arrived));
            if (!left.isEmpty()) parts.add("gone " + String.join(", ", left));
            return parts.isEmpty() ? null : String.join(", ", parts);
        }
        try {
            int was = Integer.parseInt(before), is = Integer.parseInt(now);
            if (Math.abs(is - was) < (name.endsWith("_health") ? HEALTH_STEP : 1)) return null;
            return name + " " + (is < was ? "fell" : "rose") + " from " + was + " to " + is;
        } catch (NumberFormatException notNumbers) {
            return name + " " + before + " -> " + now;
        }
    }

    private static Set<String> set(String list) {
        Set<String> items = new LinkedHashSet<>();
        for (String item : Arrays.asList(list.split(",")))
            if (!item.isBlank()) items.add(item.strip());
        return items;
    }

    private static String cut(String text) {
        return text.length() <= LIMIT ? text : text.substring(0, LIMIT - 3) + "...";
    }
}
