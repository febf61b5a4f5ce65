/*
 * Maps free-form English or Spanish speech to a single command. recognize normalises the text,
 * then tests phrase groups in a fixed order and returns the first group that matches, so an
 * earlier group wins whenever a sentence holds phrases from several groups. has, request and
 * negated all work on the normalised, space-padded form. normalize is public so that other
 * recognisers can share it.
 */
package com.evtenia.jerry.ai;

import java.text.Normalizer;
import java.util.Locale;

/**
 * recognize returns LISTEN whenever no other command applies.
 */
public enum order {
    LISTEN,
    FOLLOW,
    STAY,
    SIT,
    ROLL,
    SPEAK,
    FETCH_FLOWER,
    GATHER_WOOD,
    FIND_IRON,
    HOME,
    OFF_BED,
    SLEEP,
    HUG,
    HUNT,
    PRAISE,
    SCOLD,
    LEAVE,
    JEALOUS,
    WAKE,
    QUESTION_BLOOD,
    QUESTION_BEHAVIOR,
    APOLOGIZE,
    MOURN,
    REASSURE_STAY,
    LOOK_AT_ME,
    CONFRONT,
    WASH,
    DROP;
    /**
     * For example, "Perdóname, Jerry!" normalises to " perdoname jerry  ", which contains "
     * perdoname ", so it returns APOLOGIZE as long as no earlier group matched.
     */
    public static order recognize(String words) {
        String phrase = normalize(words);
        if (has(phrase,
            "take me to the basement", "bring me to the basement", "where is the basement",
            "where s the basement", "go in the basement", "your ritual",
            "you killed them", "you killed every dog", "i know what you did",
            "i know what you really are", "you are not my jerry", "you re not my jerry", "the original jerry",
            "llevame al sotano", "donde esta el sotano", "tu ritual", "se lo que hiciste",
            "mataste a los perros", "no eres mi jerry", "el verdadero jerry")) return CONFRONT;
        // Condolences are tested before APOLOGIZE because "lo siento por tu perdida" also contains
        // "lo siento".
        if (has(phrase, "descansa en paz", "lo siento por tu perdida", "lamento tu perdida",
            "pobre amigo", "pobre perrito", "te acompano", "esta bien llorar", "no estas solo",
            "lo siento amigo", "rest in peace", "sorry for your loss", "sorry about your friend",
            "poor buddy", "it s okay to cry", "it is okay to cry", "you are not alone",
            "i m here for you", "i am here for you")) return MOURN;
        // These must come before the negation check, because "no me voy" contains "no" and would
        // otherwise fall through to LISTEN.
        if (has(phrase, "nos quedamos", "nos vamos a quedar", "nos quedaremos", "no nos iremos",
            "no voy a irme", "no me voy", "me quedare", "nos quedamos contigo", "todo estara bien",
            "estoy contigo", "aqui contigo", "we ll stay", "we will stay", "we re staying", "we are staying",
            "we can stay", "we are not leaving", "i am not leaving", "i m not leaving",
            "everything will be okay", "everything is okay", "i am staying with you",
            "i m staying with you")) return REASSURE_STAY;
        if (has(phrase, "por que hay sangre", "que es esa sangre", "de donde salio la sangre",
            "sangre debajo de la cama", "que hay debajo de la cama", "que paso aqui", "quien hizo esto",
            "que comiste", "why is there blood", "what is that blood", "where did the blood come from",
            "blood under the bed", "what s under the bed", "what is under the bed", "what happened here",
            "who did this", "what did you eat")) return QUESTION_BLOOD;
        if (has(phrase, "te comportas raro", "actuas raro", "estas raro", "estas extrano",
            "que te pasa", "que pasa contigo", "por que estas asi", "por que me ignoras",
            "por que miras asi", "deja de mirar", "deja de ser raro",
            "acting strange", "acting weird", "you are being weird", "you are acting odd",
            "what is wrong", "what is wrong with you", "why are you like this",
            "why are you staring", "why are you ignoring me", "sitting like that",
            "standing like that", "why are you standing", "care to explain",
            "washing your hands", "stop staring", "answer me")) return QUESTION_BEHAVIOR;
        if (has(phrase, "mirame", "mira aqui", "mira hacia mi",
            "mirame a los ojos", "ojos aqui", "eyes over here", "look at me", "look over here",
            "look me in the eyes")) return LOOK_AT_ME;
        if (has(phrase, "perdon", "perdoname", "disculpa", "lo siento", "fue un accidente",
            "no quise", "me equivoque", "didn t mean", "did not mean", "sorry jerry",
            "forgive me", "i made a mistake", "it was an accident", "love you both equally")) return APOLOGIZE;
        if (has(phrase, "otro perro", "nuevo perro", "mi perro favorito",
            "mas que jerry", "el otro perro es mejor", "prefiero al otro perro", "eres mi segundo perro",
            "favorite dog", "favourite dog", "more than jerry", "new dog", "another dog",
            "new buddy", "the other dog is better", "i prefer the other dog")) return JEALOUS;
        // "stop it" is caught here and "stop staring" above, so only other sentences containing
        // "stop" reach STAY further down.
        if (has(phrase, "mal perro", "mal chico", "para ya", "portate bien", "no hagas eso",
            "no lo hagas", "bad dog", "bad boy", "stop it", "timeout", "behave yourself",
            "do not do that")) return SCOLD;
        // Negative stay commands such as "don t move" are checked before the negation filter,
        // which would otherwise swallow them.
        if (has(phrase, "no te muevas", "quieto ahi", "quedate quieto",
            "don t move", "do not move", "hold still")) return STAY;
        // From here on, any sentence containing no, never, don t, do not or a similar word yields
        // LISTEN, so "don t follow me" never reaches FOLLOW.
        if (negated(phrase)) return LISTEN;
        if (has(phrase, "drop it", "drop that", "drop the bone", "give it back",
            "let go", "suelta", "sueltalo", "dame el hueso", "dejalo caer")) return DROP;
        if (has(phrase, "wash up", "clean yourself", "wash yourself", "go wash",
            "clean the blood", "lavate", "limpiate")) return WASH;
        if (has(phrase, "da una vuelta", "date una vuelta", "rueda",
            "revolcate", "haz una vuelta", "haz un truco", "hazme un truco", "do a trick", "show me a trick",
            "roll over", "rollover", "do a roll")) return ROLL;
        // Object words alone are not enough: "nice flower" has no request verb and is not a bare
        // object word, so it does not fetch, while "jerry flower" and "bring a flower" do.
        if (request(phrase) && has(phrase, "flor", "flower", "ramo", "bouquet")) return FETCH_FLOWER;
        if (request(phrase) && has(phrase, "madera", "troncos", "materiales", "recolecta madera", "trae madera",
            "wood", "materials", "logs", "gather wood", "collect wood")) return GATHER_WOOD;
        if (request(phrase) && has(phrase, "hierro", "mineral", "encuentra hierro", "busca hierro",
            "iron", "ore", "find iron", "look for iron")) return FIND_IRON;
        if (has(phrase, "bajate de la cama",
            "baja de la cama", "fuera de la cama", "sal de la cama", "salte de la cama",
            "salga de la cama", "salgas de la cama", "get out of bed", "leave the bed",
            "quitate de la cama", "off the bed", "off my bed", "get off", "scoot over",
            "move over", "scooch over", "make some room", "can you move",
            "could you scoot")) return OFF_BED;
        // HOME comes before LEAVE and FOLLOW, so "vamos a casa" returns HOME even though it
        // contains FOLLOW's "vamos".
        if (has(phrase, "ve a casa",
            "vuelve a casa", "regresa a casa", "entra a casa", "vamos a casa", "vayamos a casa",
            "a casa jerry", "go home",
            "go back home", "go inside", "back inside", "go back inside",
            "let s go home", "lets go home")) return HOME;
        if (has(phrase, "despierta", "arriba", "levantate", "wake up", "time to wake", "are you awake")) {
            return WAKE;
        }
        if (has(phrase, "duerme", "vete a dormir", "a dormir", "vete a descansar", "buenas noches", "go to sleep",
            "go to bed", "good night", "time for bed")) return SLEEP;
        // A regex on word prefixes catches inflections such as abrazame, abracemos, hugging or
        // cuddles, which a fixed phrase list would miss.
        if (phrase.matches(".*\\b(?:abra[cz][a-z]*|apapach[a-z]*|hug(?:s|ging|ged)?|cuddle[a-z]*|embrace[a-z]*)\\b.*"))
            return HUG;
        if (has(phrase, "caza", "ataca", "ayudame", "protegeme", "ve por el",
            "hunt", "get him", "help me", "protect me", "go get him",
            "go get it", "get it", "attack", "kill it", "kill him", "kill that",
            "sic em", "fight", "atacalo", "matalo", "muerdelo", "pelea", "defiendeme")) return HUNT;
        if (has(phrase, "buen perro", "buen chico", "gran perro", "eres bueno", "muy bien",
            "te quiero", "se feliz", "sonrie", "lo hiciste bien", "bien hecho", "te portaste bien",
            "good boy", "good dog", "great dog", "love you", "be happy", "look happy", "smile",
            "you did great", "well done", "best boy")) return PRAISE;
        if (has(phrase, "vamonos", "nos vamos", "sal de aqui", "deja este lugar",
            "nos vamos de aqui", "leave this place", "get out of here",
            "we re leaving", "we are leaving", "let s leave", "lets leave")) return LEAVE;
        if (has(phrase, "sientate", "sentado", "ponte sentado",
            "sit", "sit down", "take a seat")) return SIT;
        if (has(phrase, "quedate", "quieto", "quieta", "espera aqui", "espera ahi",
            "stay", "stay put", "stop",
            "halt", "hold position", "wait here", "wait there")) return STAY;
        if (has(phrase, "ladra", "habla", "di algo", "speak", "bark",
            "say something", "make a sound")) return SPEAK;
        // A bare "ven" counts only when it is the whole utterance, optionally with one of these
        // names and por favor, so "jerry ven por favor" follows while longer sentences are left to
        // the phrase list below.
        if (phrase.strip().matches("(?:(?:jerry|terry|cherry|yeri|jerri|tom) )?(?:por favor )?ven(?: por favor)?")) return FOLLOW;
        if (has(phrase, "sigueme", "ven aqui", "ven conmigo", "acompaname",
            "vamos juntos", "vamos",
            "follow", "come here", "come with me", "come on",
            "let s go", "lets go", "stand up", "heel")) return FOLLOW;
        return LISTEN;
    }

    /**
     * Decomposes accented letters and drops the marks, so ñ becomes n and ó becomes o, then turns
     * every other non-alphanumeric character into a space and collapses runs of spaces. Null or
     * blank input returns a single space, which no padded phrase can match. Any other result is
     * wrapped in spaces, so a phrase at either end of the sentence still has spaces around it.
     */
    public static String normalize(String words) {
        if (words == null || words.isBlank()) return " ";
        return " " + Normalizer.normalize(words, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll(" +", " ") + " ";
    }

    /**
     * True when the stripped phrase, minus a leading jerry, is exactly one object word, or when a
     * request verb appears anywhere as a whole word; "jerry wood" and "trae madera" both qualify.
     */
    private static boolean request(String phrase) {
        String normalized = phrase.strip().replaceFirst("^jerry\\s+", "");
        return normalized.matches("(?:flower|wood|iron|flor|madera|hierro)")
            || phrase.matches(".*\\b(?:bring|fetch|gather|collect|find|point|show|get|need|want|trae|traeme|busca|buscar|recoge|necesito|quiero|consigue)\\b.*");
    }

    /**
     * Word boundaries keep words like nobody or note from counting, but a standalone no, never or
     * don t anywhere in the sentence counts as negation.
     */
    private static boolean negated(String phrase) {
        return phrase.matches(".*\\b(?:no|nunca|ahora no|don t|do not|never|not now)\\b.*");
    }

    /**
     * Padding each fragment with spaces makes it match whole words only: " sit " matches "sit
     * down" but not "site".
     */
    private static boolean has(String phrase, String... phrases) {
        for (String fragment : phrases) {
            if (phrase.contains(" " + fragment + " ")) return true;
        }
        return false;
    }
}
