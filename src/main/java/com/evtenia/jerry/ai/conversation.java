/*
 * Rewrites a chat command into a canonical form, filling in repeats and vague fetch references
 * from short-term memory. resolve first clears the last understood command and fetched item once
 * WINDOW has passed since anything was understood. It then normalizes the text, keeps only what
 * follows a correction word and maps synonyms and typos. Finally request and order recognition
 * decide what is remembered.
 */
package com.evtenia.jerry.ai;

import java.util.regex.Pattern;

/** Lightweight short-term memory; no conversation text is persisted. */
public final class conversation {
    private static final long WINDOW = 1200L;
    private static final Pattern CORRECTION_MARKER = Pattern.compile(
            "\\b(?:actually|instead please|on second thought|mejor|en realidad)\\b");
    private static final Pattern POLITE_PREFIX = Pattern.compile(
            "\\b(?:could you|would you|can you|will you|please|por favor|puedes|podrias|oye)\\b");
    private static final Pattern REPEAT = Pattern.compile(
            "(?:do (?:it|that) again|again|same (?:thing|again)|repeat (?:that|it)|one more time)");
    private static final Pattern REPEAT_SPANISH = Pattern.compile(
            "(?:otra vez|hazlo de nuevo|repite(?:lo)?)");

    private String last = "", item = "";
    private long touched = Long.MIN_VALUE;

    public String resolve(String message, long now) {
        // The MIN_VALUE sentinel, and a now earlier than touched, also clear the memory.
        if (touched == Long.MIN_VALUE || now < touched || now - touched > WINDOW) {
            last = "";
            item = "";
        }
        String text = order.normalize(message).strip();

        String[] correctionParts = CORRECTION_MARKER.split(text);
        // Example: "sit actually follow" keeps "follow"; when only blanks follow the marker the
        // whole text is kept.
        if (correctionParts.length > 1 && !correctionParts[correctionParts.length - 1].isBlank()) {
            text = correctionParts[correctionParts.length - 1].strip();
        }

        text = POLITE_PREFIX.matcher(text).replaceAll(" ");
        text = text.replaceAll("\\b(?:pick up|pick me up|retrieve|grab me|grab|bring back|fetch me)\\b", "bring me");
        text = text.replaceAll("\\b(?:recoge|recogeme|buscame|consigueme|alcanzame)\\b", "traeme");
        text = text.replaceAll("\\b(?:sitdown|sitt|siit)\\b", "sit");
        text = text.replaceAll("\\b(?:folow|follw)\\b", "follow").replaceAll(" +", " ").strip();

        String body = text.replaceFirst("^jerry\\s*", "").strip();
        // Only a message consisting solely of a repeat phrase, after an optional leading jerry,
        // replays last; with no last it passes through unchanged.
        if (REPEAT.matcher(body).matches() || REPEAT_SPANISH.matcher(body).matches()) {
            if (!last.isEmpty()) text = last;
        }

        // A new negative is an independent command; never combine it with stale context.
        if (text.matches(".*\\b(?:don t|do not|never|no|nunca)\\b.*")) return text;

        // Pronoun fetches use the remembered item only when the text as written is not recognized;
        // with item "golden apple", "bring it" becomes "bring me golden apple".
        if (!item.isEmpty() && request.recognize(text) == null
                && text.matches(".*\\b(?:bring|fetch|traeme|trae)\\b.*\\b(?:it|that|eso|lo mismo)\\b.*")) {
            text = "bring me " + item;
        }
        request first = request.recognize(text);
        order second = order.recognize(text);

        // An elliptical correction such as "the X instead" reuses the fetch intent once.
        if (first == null && !last.isEmpty() && !item.isEmpty()
                && (text.endsWith(" instead") || body.startsWith("the ")
                || body.startsWith("la ") || body.startsWith("el "))) {
            first = request.recognize("bring me " + body.replace(" instead", ""));
            if (first != null && first.kind() == request.Kind.FETCH_ITEM) {
                text = "bring me " + first.item().replace('_', ' ');
            }
        }

        // A message counts as understood when request matched or order gave anything but LISTEN;
        // otherwise memory, touched included, stays as it was.
        boolean understood = first != null || second != order.LISTEN;
        if (understood) {
            touched = now;
            // A CONFRONT order still refreshes touched but is never stored as last, so a later
            // repeat cannot replay it.
            if (second != order.CONFRONT) last = text;
            if (first != null && first.kind() == request.Kind.FETCH_ITEM) {
                item = first.item().replace('_', ' ');
            } else if (second == order.FETCH_FLOWER) item = "flower";
            else if (second == order.GATHER_WOOD) item = "wood";
        }
        return text;
    }
}
