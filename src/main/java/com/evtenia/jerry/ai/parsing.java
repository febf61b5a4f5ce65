/*
 * Classifies a sentence into one Intent by normalising it with order.normalize and testing
 * whole-word phrase lists in a fixed order, returning the first match or NONE. Unlike
 * order.recognize, it has no negation filter, so a listed phrase counts wherever it appears.
 */
package com.evtenia.jerry.ai;

/** English/Spanish recognition of spoken intents. */
public final class parsing {
    public enum Intent { NONE, IDENTIFY, ACCUSE, HELP, APPEAL, PLAY, WAIT, RELEASE, COMPARE }

    private parsing() {
    }

    public static Intent read(String raw) {
        // normalize already pads its result, so the extra spaces change no match; blank input
        // yields only spaces and therefore NONE.
        String speech = " " + order.normalize(raw) + " ";
        if (matches(speech, "who is the real", "which one is jerry", "which one is real",
            "who is jerry", "who is who", "who s who", "which is which", "which one is fake",
            "can t tell you apart", "cant tell you apart", "you keep mixing", "you keep copying",
            "stop copying", "quien es el verdadero", "cual es el verdadero", "quien es jerry",
            "quien es quien", "cual es cual", "no los puedo distinguir", "deja de copiar")) {
            return Intent.COMPARE;
        }
        // Spellings with and without the apostrophe are both listed, because normalize turns
        // "don't" into "don t" while a typed "dont" stays one word. APPEAL is tested before
        // RELEASE, so "let Jerry go, it's safe" gives APPEAL.
        if (matches(speech, "dont hurt", "don t hurt", "do not hurt", "no le hagas dano", "dejalo vivir",
            "let him go", "let jerry go", "suelta a jerry", "suelta al perro", "you saved", "lo salvaste",
            "you protected", "nos protegiste", "listen to your heart", "escucha a tu corazon",
            "you care", "te importa")) {
            return Intent.APPEAL;
        }
        if (matches(speech, "you are the real", "youre the real", "you re the real", "eres el verdadero",
            "eres jerry de verdad", "este es el verdadero", "este es jerry", "you are jerry",
            "youre jerry", "you re jerry", "tu eres jerry")) {
            return Intent.IDENTIFY;
        }
        if (matches(speech, "you are fake", "youre fake", "you re fake", "you are the fake", "youre the fake",
            "you re the fake", "impostor", "eres falso", "eres el falso", "no eres jerry")) return Intent.ACCUSE;
        if (matches(speech, "lets help", "let s help", "ill help", "i ll help", "i will help",
            "te ayudare", "te ayudo", "hagamos la trampa", "make a trap", "build a trap",
            "tenemos un trato", "we have a deal", "lets work together", "let s work together")) return Intent.HELP;
        if (matches(speech, "lets play", "let s play", "play fetch", "vamos a jugar", "juguemos",
            "trae la pelota", "fetch the ball")) return Intent.PLAY;
        if (matches(speech, "its safe", "it s safe", "it s okay", "todo esta bien", "you are safe",
            "youre safe", "you re safe", "puedes salir", "ya paso", "come out", "sal del cofre")) return Intent.RELEASE;
        // WAIT is checked last, so "stay here, it s safe" returns RELEASE.
        if (matches(speech, "wait here", "espera aqui", "stay here", "quedate aqui")) {
            return Intent.WAIT;
        }
        return Intent.NONE;
    }

    /**
     * Fragments match whole words only, so "impostor" does not match "impostors".
     */
    private static boolean matches(String speech, String... phrases) {
        for (String phrase : phrases) if (speech.contains(" " + phrase + " ")) return true;
        return false;
    }
}
