/*
 * One decision of the external brain: an emotion with its intensity (0 to 100) and duration in
 * seconds, and up to three actions in order. Field names are the wire names, since protocol.encode
 * writes it with Gson and protocol.decode reads "emotion", "intensity", "seconds" and "actions"
 * back. none() and action() are the neutral decisions used when no answer exists or a single order
 * stands alone; summary() is the short text shown to the player and kept in the history.
 */
package com.evtenia.jerry.ai.external;

import com.evtenia.jerry.ai.emotion;

import java.util.List;

public record judgement(emotion emotion, int intensity, int seconds, List<String> actions) {
    /** Neutral defaults match what protocol reads for a missing field: intensity 0, 20 seconds. */
    private static final int SECONDS = 20;

    public judgement {
        emotion = emotion == null ? com.evtenia.jerry.ai.emotion.NEUTRAL : emotion;
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    public static judgement none() {
        return new judgement(com.evtenia.jerry.ai.emotion.NEUTRAL, 0, SECONDS, List.of());
    }

    public static judgement action(String action) {
        return action == null || action.isBlank() ? none()
                : new judgement(com.evtenia.jerry.ai.emotion.NEUTRAL, 0, SECONDS, List.of(action.strip()));
    }

    /** E.g. "happy 60 for 20s: LOOK_AT_ME, ROLL", or "neutral: no action". */
    public String summary() {
        String feeling = emotion == com.evtenia.jerry.ai.emotion.NEUTRAL ? emotion.label()
                : emotion.label() + " " + intensity + " for " + seconds + "s";
        return feeling + ": " + (actions.isEmpty() ? "no action" : String.join(", ", actions));
    }
}
