/*
 * Turns a player's typed words into one of Jerry's states and maps each state to a face frame.
 * Both greeting and fromWords pass the text through order.normalize first. fromWords takes the
 * first matching group in a fixed order, so an earlier group wins whenever a sentence holds
 * phrases from more than one.
 */
package com.evtenia.jerry.ai;

import java.util.Locale;

/**
 * Jerry's emotional states and the fixed phrases that map to them.
 */
public enum emotion {
    NEUTRAL, HAPPY, AFFECTIONATE, EXCITED, CURIOUS, CONFUSED,
    SAD, AFRAID, JEALOUS, UNEASY, CALM;

    public static boolean greeting(String text) {
        text = order.normalize(text).strip();
        // The whole stripped text must match: one greeting, in English or Spanish, optionally with
        // "jerry" before or after it, separated by one or more spaces.
        return text.matches("(?:jerry +)?(?:hi|hello|hey|hello there|good morning|"
                + "good evening|hola|buenos dias|buenas noches)(?: +jerry)?");
    }

    public String label() { return name().toLowerCase(Locale.ROOT); }

    public boolean positive() {
        return this == HAPPY || this == AFFECTIONATE || this == EXCITED;
    }

    /// Face frame used to show this state.
    public int face(int phase) {
        return switch (this) {
            case HAPPY, EXCITED, AFFECTIONATE -> 16;
            case CALM -> 9;
            case CURIOUS, CONFUSED -> 10;
            case SAD -> 6;
            case AFRAID -> 5;
            case JEALOUS -> 2;
            // UNEASY alternates between frames 5 and 1 depending on phase; the states not listed,
            // which is only NEUTRAL, use frame 0.
            case UNEASY -> phase == 1 ? 5 : 1;
            default -> 0;
        };
    }

    public static emotion fromWords(String text) {
        text = order.normalize(text);
        if (greeting(text)) return HAPPY;
        // Reassurances are checked first so that "not a bad dog" is not read
        // as "bad dog".
        if (contains(text, "not a bad dog", "not angry with you", "no estoy enfadado",
                "no eres malo", "you are safe", "estas a salvo",
                "i forgive you", "te perdono")) return CALM;
        // Example: a text containing both " i love you " and " bad dog " returns SAD, because this
        // group is tested before AFFECTIONATE.
        if (contains(text, "i hate you", "te odio", "bad dog", "perro malo",
                "you are useless", "eres inutil", "don t like you", "do not like you",
                "no te quiero")) return SAD;
        if (contains(text, "i love you", "te quiero", "te amo", "my best friend",
                "mi mejor amigo", "proud of you", "orgulloso de ti",
                "thank you", "gracias")) return AFFECTIONATE;
        if (contains(text, "let s play", "lets play", "vamos a jugar", "want to play",
                "good job", "bien hecho", "well done")) return EXCITED;
        if (contains(text, "what is that", "que es eso", "did you hear",
                "escuchaste eso")) return CURIOUS;
        return NEUTRAL;
    }

    private static boolean contains(String text, String... phrases) {
        // A phrase matches only with a space on both sides, so it is matched as whole words. A
        // phrase at the very start or end of the text matches only if the text already carries a
        // leading or trailing space.
        for (String phrase : phrases) if (text.contains(" " + phrase + " ")) return true;
        return false;
    }
}
