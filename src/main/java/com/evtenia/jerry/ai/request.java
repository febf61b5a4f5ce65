/*
 * Turns a free-form English or Spanish voice or chat command into a validated `request` record, or
 * null when nothing usable is recognized. `recognize` first rejects explicit negative numbers and
 * negated phrasing. It then normalizes the text, turns number words into digits and tries a fixed
 * sequence of regexes: Spanish fixed-amount commands, then English ones, then go-to and attack,
 * and finally fetch. Every candidate goes through `checked`, which builds the record and keeps it
 * only if `valid()` accepts its ranges. The static tables (`DIRECTIONS`, `EXPRESSIONS`, `ITEMS`,
 * `PLACES`, `TARGETS`) supply both the accepted words and the index or id stored in `variant` or
 * `item`.
 */
package com.evtenia.jerry.ai;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One parsed command. Its meaning depends on `kind`. MOVE uses blocks plus a DIRECTIONS index.
 * TURN uses degrees, with 0 for left and 1 for right. LOOK and FACE use seconds plus a DIRECTIONS
 * or EXPRESSIONS index. BARK uses a count, with 0 for slow or default and 1 for quick. CIRCLE uses
 * a lap count, with the radius in `variant`. PATROL uses a radius, with 0 for clockwise and 1 for
 * counterclockwise. FETCH_ITEM uses a count, a from-home flag and an item id. GO_TO uses a PLACES
 * index. ATTACK keeps its target in `item`.
 */
public record request(request.Kind kind, int amount, int variant, String item) {
    /**
     * The constant order carries no meaning in this file; every kind is handled by name in the
     * switch in `valid()`.
     */
    public enum Kind {
        MOVE,
        TURN,
        WAIT,
        LOOK,
        FACE,
        BARK,
        FOLLOW_DISTANCE,
        GUARD,
        CIRCLE,
        PATROL,
        FETCH_ITEM,
        GO_TO,
        ATTACK
    }

    /**
     * The array index is the `variant` for MOVE and LOOK. It runs clockwise from north, so valid
     * indices are 0..7, and `spanishDirection` returns the same numbers for the Spanish names.
     */
    public static final String[] DIRECTIONS = {
            "north", "northeast", "east", "southeast",
            "south", "southwest", "west", "northwest"
    };

    /**
     * The array index is the FACE `variant` (0..8). The English FACE loop reads this array
     * directly, while `spanishExpression` hard-codes the same indices, so reordering it changes
     * the meaning of Spanish faces too.
     */
    public static final String[] EXPRESSIONS = {
            "normal", "staring", "suspicious", "smiling",
            "angry", "pleading", "sad", "wide eyed", "smirking"
    };

    /**
     * Maps spoken names (words separated by spaces) to item ids (words joined by underscores);
     * FETCH_ITEM accepts an id only if it appears among this map's values.
     */
    public static final Map<String, String> ITEMS;
    public static final String FOOD = "food";
    /**
     * Spanish words and phrases mapped to item ids, consulted only after an English key misses. A
     * hit still passes `valid()` only when the id is also a value of ITEMS.
     */
    private static final Map<String, String> SPANISH_ITEMS;
    /**
     * Built here, before the static blocks below run; `spanishNumbers` reads it on every call.
     */
    private static final Map<String, Integer> SPANISH_NUMBER_WORDS = spanishNumberWords();

    static {
        Map<String, String> items = new LinkedHashMap<>();
        String[] ids = {
                "apple", "bread", "carrot", "potato", "beetroot", "melon_slice",
                "sweet_berries", "glow_berries", "cooked_beef", "cooked_chicken",
                "cooked_porkchop", "cooked_mutton", "cooked_cod", "cooked_salmon",
                "bone", "arrow", "stick", "string", "feather", "leather",
                "wheat", "sugar_cane", "coal", "charcoal", "raw_iron",
                "iron_ingot", "raw_gold", "gold_ingot", "raw_copper",
                "copper_ingot", "diamond", "emerald", "redstone",
                "lapis_lazuli", "quartz", "amethyst_shard", "flint",
                "clay_ball", "snowball", "egg"
        };
        for (String id : ids) {
            // Keys use spaces because `normalize` turns any underscore in user text into a space,
            // so "cooked_beef" is stored under "cooked beef".
            items.put(id.replace('_', ' '), id);
        }
        // The map is still mutable at this point, so any entries `supplies.addTo` puts in become
        // part of the frozen ITEMS map.
        supplies.addTo(items);
        ITEMS = Collections.unmodifiableMap(items);

        // Keys are unaccented and lowercase to match the output of `normalize`; plural forms are
        // listed explicitly because the plural fallback in `fetchRequest` only tries ITEMS.
        Map<String, String> spanish = new LinkedHashMap<>();
        spanish.put("manzana", "apple");
        spanish.put("manzanas", "apple");
        spanish.put("manzanita", "apple");
        spanish.put("pan", "bread");
        spanish.put("panes", "bread");
        spanish.put("zanahoria", "carrot");
        spanish.put("zanahorias", "carrot");
        spanish.put("papa", "potato");
        spanish.put("papas", "potato");
        spanish.put("patata", "potato");
        spanish.put("patatas", "potato");
        spanish.put("remolacha", "beetroot");
        spanish.put("remolachas", "beetroot");
        spanish.put("melon", "melon_slice");
        spanish.put("melones", "melon_slice");
        spanish.put("bayas dulces", "sweet_berries");
        spanish.put("bayas", "sweet_berries");
        spanish.put("hueso", "bone");
        spanish.put("huesos", "bone");
        spanish.put("flecha", "arrow");
        spanish.put("flechas", "arrow");
        spanish.put("palo", "stick");
        spanish.put("palos", "stick");
        spanish.put("cuerda", "string");
        spanish.put("cuerdas", "string");
        spanish.put("pluma", "feather");
        spanish.put("plumas", "feather");
        spanish.put("cuero", "leather");
        spanish.put("trigo", "wheat");
        spanish.put("carbon", "coal");
        spanish.put("hierro", "iron_ingot");
        spanish.put("mineral de hierro", "raw_iron");
        spanish.put("lingote de hierro", "iron_ingot");
        spanish.put("oro", "gold_ingot");
        spanish.put("lingote de oro", "gold_ingot");
        spanish.put("diamante", "diamond");
        spanish.put("diamantes", "diamond");
        spanish.put("esmeralda", "emerald");
        spanish.put("esmeraldas", "emerald");
        spanish.put("piedra roja", "redstone");
        spanish.put("lapislazuli", "lapis_lazuli");
        spanish.put("cuarzo", "quartz");
        spanish.put("huevo", "egg");
        spanish.put("piedra", "cobblestone");
        spanish.put("roca", "cobblestone");
        spanish.put("tierra", "dirt");
        spanish.put("arena", "sand");
        spanish.put("grava", "gravel");
        spanish.put("antorcha", "torch");
        spanish.put("antorchas", "torch");
        spanish.put("troncos", "oak_log");
        spanish.put("tronco de roble", "oak_log");
        spanish.put("tablones", "oak_planks");
        spanish.put("tablones de roble", "oak_planks");
        spanish.put("vidrio", "glass");
        spanish.put("cofre", "chest");
        spanish.put("lana blanca", "white_wool");
        spanish.put("semillas de trigo", "wheat_seeds");
        spanish.put("pico de hierro", "iron_pickaxe");
        spanish.put("hacha de hierro", "iron_axe");
        spanish.put("espada de hierro", "iron_sword");
        spanish.put("escudo", "shield");
        spanish.put("barco de roble", "oak_boat");
        SPANISH_ITEMS = Collections.unmodifiableMap(spanish);
    }

    /**
     * Position is the GO_TO `variant`; `place` turns recognized words into these indices, for
     * example "bed" or "cama" into 2.
     */
    public static final String[] PLACES = {"owner", "home", "bed", "chest", "door", "water"};

    public static final Map<String, String> TARGETS;

    static {
        Map<String, String> targets = new LinkedHashMap<>();
        String[] english = {
                "zombie", "skeleton", "spider", "witch", "slime", "husk", "drowned",
                "stray", "pillager", "vindicator", "phantom", "silverfish", "enderman",
                "endermite", "blaze", "hoglin", "ravager", "sheep", "pig", "cow",
                "chicken", "rabbit", "goat"
        };
        // Each English target is also reachable by adding a plain "s", so "zombies" maps to
        // "zombie".
        for (String id : english) {
            targets.put(id, id);
            targets.put(id + "s", id);
        }
        String[] groups = {
                "monster", "monsters", "mob", "mobs", "enemy", "enemies", "hostile",
                "monstruo", "monstruos", "enemigo", "enemigos", "bicho", "bichos"
        };
        // Group words all map to the id "hostile", which then counts as a valid ATTACK target
        // because it is a value of TARGETS.
        for (String id : groups) {
            targets.put(id, "hostile");
        }
        String[][] spanish = {
                {"zombi", "zombie"}, {"zombis", "zombie"}, {"esqueleto", "skeleton"},
                {"esqueletos", "skeleton"}, {"arana", "spider"}, {"aranas", "spider"},
                {"bruja", "witch"}, {"brujas", "witch"}, {"ahogado", "drowned"},
                {"oveja", "sheep"}, {"ovejas", "sheep"}, {"cerdo", "pig"},
                {"cerdos", "pig"}, {"chancho", "pig"}, {"vaca", "cow"},
                {"vacas", "cow"}, {"pollo", "chicken"}, {"pollos", "chicken"},
                {"gallina", "chicken"}, {"gallinas", "chicken"}, {"conejo", "rabbit"},
                {"conejos", "rabbit"}, {"cabra", "goat"}
        };
        // Spanish keys are written without accents because `normalize` strips combining marks:
        // "araña" arrives as "arana".
        for (String[] pair : spanish) {
            targets.put(pair[0], pair[1]);
        }
        TARGETS = Collections.unmodifiableMap(targets);
    }

    /**
     * Reports whether the components fit the ranges for `kind`. A null `kind` or `item` is
     * rejected up front, so the switch never sees null. Kinds that do not use `variant` or `item`
     * ignore them.
     */
    public boolean valid() {
        if (kind == null || item == null) {
            return false;
        }
        return switch (kind) {
            case MOVE -> between(amount, 1, 32) && between(variant, 0, 7);
            case TURN -> between(amount, 1, 180) && between(variant, 0, 1);
            case WAIT -> between(amount, 1, 120);
            case LOOK -> between(amount, 1, 30) && between(variant, 0, 7);
            case FACE -> between(amount, 1, 30) && between(variant, 0, 8);
            case BARK -> between(amount, 1, 20) && between(variant, 0, 1);
            case FOLLOW_DISTANCE -> between(amount, 1, 16);
            case GUARD -> between(amount, 2, 24);
            // For CIRCLE, `variant` holds the radius in blocks, so a radius of 1 is rejected even
            // though the lap count may be 1.
            case CIRCLE -> between(amount, 1, 12) && between(variant, 2, 16);
            case PATROL -> between(amount, 2, 24) && between(variant, 0, 1);
            // The item must be a known id or one of the two wildcards "any" and FOOD; Spanish-only
            // ids fail here unless ITEMS also holds them.
            case FETCH_ITEM -> between(amount, 1, 64)
                    && between(variant, 0, 1)
                    && (ITEMS.containsValue(item) || item.equals("any") || item.equals(FOOD));
            // The upper bound follows PLACES, so adding a place automatically widens the accepted
            // range.
            case GO_TO -> amount == 1 && between(variant, 0, PLACES.length - 1);
            case ATTACK -> amount == 1 && variant == 0 && TARGETS.containsValue(item);
        };
    }

    private static boolean between(int value, int low, int high) {
        return value >= low && value <= high;
    }

    /**
     * Returns a request or null. Patterns are tried in order, and the first regex that finds a
     * match decides the result. If that match fails `valid()`, `checked` returns null at once
     * instead of trying later patterns. For example, "camina 50 bloques al norte" gives null
     * because 50 exceeds the MOVE limit of 32.
     */
    public static request recognize(String words) {
        // Requests with an explicit negative amount are rejected.
        if (negativeAmount(words)) {
            return null;
        }

        // `negativeAmount` has to inspect the raw input first, because this step turns '-' into a
        // space and the sign would be lost.
        String text = normalize(words);
        // Runs after normalization, so "don't" has become "don t". Any of these as a whole word
        // cancels the command: "don't bark 3 times" returns null.
        if (text.matches(".*\\b(don t|do not|never|not now|no|nunca|ahora no)\\b.*")) {
            return null;
        }
        // Number words become digits first, so every later pattern only needs `\d+`. The compound
        // compass words, the mood synonyms "happy" and "scared" and "counter clockwise" are then
        // joined or rewritten into the exact words used by DIRECTIONS, EXPRESSIONS and the patrol
        // regexes.
        text = numbers(text)
                .replace("north east", "northeast")
                .replace("north west", "northwest")
                .replace("south east", "southeast")
                .replace("south west", "southwest")
                .replaceAll("\\b(?:happy|cheerful)\\b", "smiling")
                .replaceAll("\\b(?:scared|surprised)\\b", "wide eyed")
                .replace("counter clockwise", "counterclockwise");

        String directionWord = "(northwest|northeast|southwest|southeast|north|south|east|west)";
        String spanishDirection = "(noroeste|noreste|suroeste|sureste|norte|sur|este|oeste)";
        String spanishExpression = "(normal|mirando fijo|sospechoso|feliz|sonriente|enojado|enfadado|triste|suplicante|ojos abiertos|sorprendido|asustado|burlon)";
        // Trace: "¡Camina cinco bloques al norte!" normalizes to "camina cinco bloques al norte".
        // `numbers` turns that into "camina 5 bloques al norte". This pattern then yields MOVE
        // with amount 5 and variant 0.
        Matcher m = Pattern.compile("\\b(?:camina|camine|muevete|mueve|avanza|anda|ve|dirigete) (\\d+) (?:bloques?|pasos?)(?: (?:al|a el|hacia(?: el)?|en direccion (?:al|a el)))? " + spanishDirection + "\\b").matcher(text);
        if (m.find()) return checked(Kind.MOVE, integer(m, 1), spanishDirection(m.group(2)), "");
        // Same as above with the direction before the count, so the groups are swapped: "ve al
        // norte por 10 bloques" reads the amount from group 2.
        m = Pattern.compile("\\b(?:camina|muevete|avanza|anda|ve|dirigete)(?: (?:al|a el|hacia(?: el)?))? " + spanishDirection + " (?:por )?(\\d+) (?:bloques?|pasos?)\\b").matcher(text);
        if (m.find()) return checked(Kind.MOVE, integer(m, 2), spanishDirection(m.group(1)), "");
        // "izquierda" gives variant 0 (left) and "derecha" gives 1, matching the English
        // left/right encoding.
        m = Pattern.compile("\\b(?:gira|voltea) (?:hacia )?(?:a la )?(izquierda|derecha) (\\d+) grados?\\b").matcher(text);
        if (m.find()) return checked(Kind.TURN, integer(m, 2), m.group(1).equals("izquierda") ? 0 : 1, "");
        m = Pattern.compile("\\b(?:gira|voltea) (\\d+) grados? (?:hacia )?(?:a la )?(izquierda|derecha)\\b").matcher(text);
        if (m.find()) return checked(Kind.TURN, integer(m, 1), m.group(2).equals("izquierda") ? 0 : 1, "");
        m = Pattern.compile("\\b(?:espera|quedate|aguarda) (?:por |durante )?(\\d+) segundos?\\b").matcher(text);
        if (m.find()) return checked(Kind.WAIT, integer(m, 1), 0, "");
        m = Pattern.compile("\\b(?:mira|observa) (?:hacia |al |a el )?" + spanishDirection + " (?:por |durante )?(\\d+) segundos?\\b").matcher(text);
        if (m.find()) return checked(Kind.LOOK, integer(m, 2), spanishDirection(m.group(1)), "");
        // The optional "cara" lets both "pon cara triste 5 segundos" and "mira triste 5 segundos"
        // match; the expression text maps to an index through `spanishExpression`.
        m = Pattern.compile("\\b(?:mira|ponte|pon|muestra)(?: (?:una )?cara)? " + spanishExpression + " (?:por |durante )?(\\d+) segundos?\\b").matcher(text);
        if (m.find()) return checked(Kind.FACE, integer(m, 2), spanishExpression(m.group(1)), "");
        // With no speed word the variant is 0. Anything starting with "lento" also gives 0, and
        // "rapido" or "rapidamente" gives 1.
        m = Pattern.compile("\\b(?:ladra|ladrar) (\\d+) veces?(?: (lento|lentamente|rapido|rapidamente))?\\b").matcher(text);
        if (m.find()) return checked(Kind.BARK, integer(m, 1), m.group(2) != null && !m.group(2).startsWith("lento") ? 1 : 0, "");
        m = Pattern.compile("\\b(?:sigueme|acompaname) (?:a|desde|a una distancia de) (\\d+) bloques?\\b").matcher(text);
        if (m.find()) return checked(Kind.FOLLOW_DISTANCE, integer(m, 1), 0, "");
        m = Pattern.compile("\\bquedate a (\\d+) bloques? de mi\\b").matcher(text);
        if (m.find()) return checked(Kind.FOLLOW_DISTANCE, integer(m, 1), 0, "");
        m = Pattern.compile("\\bprotege (?:este|esta)? ?(?:lugar|zona|area|sitio) (?:en|dentro de|a un radio de) (\\d+) bloques?\\b").matcher(text);
        if (m.find()) return checked(Kind.GUARD, integer(m, 1), 0, "");
        // Group 1 is the number of laps and group 2 the radius; "da vueltas 3 veces a 4 bloques"
        // gives CIRCLE with amount 3 and variant 4.
        m = Pattern.compile("\\b(?:da )?vueltas? (\\d+) veces? (?:a|en|con un radio de) (\\d+) bloques?\\b").matcher(text);
        if (m.find()) return checked(Kind.CIRCLE, integer(m, 1), integer(m, 2), "");
        m = Pattern.compile("\\b(?:da )?(\\d+) vueltas?(?: alrededor de mi)? (?:a|en|con un radio de) (\\d+) bloques?\\b").matcher(text);
        if (m.find()) return checked(Kind.CIRCLE, integer(m, 1), integer(m, 2), "");
        // Both the Spanish and the English patrol forms store the radius in `amount` and the
        // direction in `variant`, with 0 meaning clockwise.
        m = Pattern.compile("\\bpatrulla (?:en sentido )?(horario|antihorario) (?:a|en|con radio de) (\\d+) bloques?\\b").matcher(text);
        if (m.find()) return checked(Kind.PATROL, integer(m, 2), m.group(1).equals("horario") ? 0 : 1, "");
        m = Pattern.compile("\\bpatrulla (?:a|en|con radio de) (\\d+) bloques? (?:en sentido )?(horario|antihorario)\\b").matcher(text);
        if (m.find()) return checked(Kind.PATROL, integer(m, 1), m.group(2).equals("horario") ? 0 : 1, "");
        // English patterns come after all Spanish ones. Directions are only the words in
        // DIRECTIONS, so `direction` always finds an index.
        m = Pattern.compile("\\b(?:walk|walked|move|moved|go|head|travel) (\\d+) blocks?(?: (?:to(?: the)?|toward(?:s)?))? " + directionWord + "\\b").matcher(text);
        if (m.find()) return checked(Kind.MOVE, integer(m, 1), direction(m.group(2)), "");
        m = Pattern.compile("\\b(?:walk|move|go|head|travel) (?:to(?: the)? |toward(?:s)? )?" + directionWord + " (?:for )?(\\d+) blocks?\\b").matcher(text);
        if (m.find()) return checked(Kind.MOVE, integer(m, 2), direction(m.group(1)), "");
        m = Pattern.compile("\\bturn (left|right) (\\d+) degrees?\\b").matcher(text);
        if (m.find()) return checked(Kind.TURN, integer(m, 2), m.group(1).equals("left") ? 0 : 1, "");
        m = Pattern.compile("\\bturn (\\d+) degrees? (?:to the )?(left|right)\\b").matcher(text);
        if (m.find()) return checked(Kind.TURN, integer(m, 1), m.group(2).equals("left") ? 0 : 1, "");
        m = Pattern.compile("\\b(?:wait|way|stay|hold) (?:for )?(\\d+) seconds?\\b").matcher(text);
        if (m.find()) return checked(Kind.WAIT, integer(m, 1), 0, "");
        m = Pattern.compile("\\blook (?:to the )?" + directionWord + " (?:for )?(\\d+) seconds?\\b").matcher(text);
        if (m.find()) return checked(Kind.LOOK, integer(m, 2), direction(m.group(1)), "");
        // One pattern is compiled per expression, and the loop index becomes the variant. "look
        // happy for 3 seconds" was rewritten to "look smiling for 3 seconds" and yields FACE with
        // variant 3.
        for (int face = 0; face < EXPRESSIONS.length; face++) {
            m = Pattern.compile("\\b(?:look|act|be|show) (?:a )?" + EXPRESSIONS[face] + "(?: face)? for (\\d+) seconds?\\b").matcher(text);
            if (m.find()) return checked(Kind.FACE, integer(m, 1), face, "");
        }
        // Only "slowly" and a missing speed word give 0; "quickly" gives 1.
        m = Pattern.compile("\\bbark (\\d+) times?(?: (slowly|quickly))?\\b").matcher(text);
        if (m.find()) return checked(Kind.BARK, integer(m, 1), m.group(2) != null && !m.group(2).equals("slowly") ? 1 : 0, "");
        m = Pattern.compile("\\bfollow me (?:at|from|within) (\\d+) blocks?\\b").matcher(text);
        if (m.find()) return checked(Kind.FOLLOW_DISTANCE, integer(m, 1), 0, "");
        m = Pattern.compile("\\bstay (\\d+) blocks? (?:away )?from me\\b").matcher(text);
        if (m.find()) return checked(Kind.FOLLOW_DISTANCE, integer(m, 1), 0, "");
        m = Pattern.compile("\\bguard (?:this )?(?:spot|place|area) (?:within|in|at a radius of) (\\d+) blocks?\\b").matcher(text);
        if (m.find()) return checked(Kind.GUARD, integer(m, 1), 0, "");
        m = Pattern.compile("\\bcircle me (\\d+) times? (?:at|with a radius of) (\\d+) blocks?\\b").matcher(text);
        if (m.find()) return checked(Kind.CIRCLE, integer(m, 1), integer(m, 2), "");
        m = Pattern.compile("\\b(?:make )?(\\d+) circles? (?:around me )?(?:at|with a radius of) (\\d+) blocks?\\b").matcher(text);
        if (m.find()) return checked(Kind.CIRCLE, integer(m, 1), integer(m, 2), "");
        m = Pattern.compile("\\bpatrol (clockwise|counterclockwise) (?:at|with a radius of) (\\d+) blocks?\\b").matcher(text);
        if (m.find()) return checked(Kind.PATROL, integer(m, 2), m.group(1).equals("clockwise") ? 0 : 1, "");
        m = Pattern.compile("\\bpatrol (?:at|with a radius of) (\\d+) blocks? (clockwise|counterclockwise)\\b").matcher(text);
        if (m.find()) return checked(Kind.PATROL, integer(m, 1), m.group(2).equals("clockwise") ? 0 : 1, "");

        // Go-to and attack phrases are tried only after every amount-based pattern, and fetch
        // comes last. So "go north 5 blocks" is already a MOVE before "go to" is considered.
        request world = worldRequest(text);
        return world != null ? world : fetchRequest(text);
    }

    /**
     * Recognizes movement toward a fixed place and attack orders, returning null when neither
     * applies so the caller can try fetching.
     */
    private static request worldRequest(String text) {
        Matcher m = Pattern.compile("\\b(?:go|walk|run|head) (?:over )?(?:to|toward|towards) (?:the |my |your )?(me|bed|chest|door|water|river|lake)\\b").matcher(text);
        // The target word becomes a PLACES index through `place`; the amount is always 1 because
        // `valid()` requires exactly 1 for GO_TO.
        if (m.find()) return checked(Kind.GO_TO, 1, place(m.group(1)), "");
        m = Pattern.compile(
                "\\b(?:ve|anda|corre|camina|dirigete|vete) (?:a|al|hacia)"
                + "(?: la| el| mi| tu)? (cama|cofre|baul|puerta|agua|rio|lago)\\b"
        ).matcher(text);
        if (m.find()) return checked(Kind.GO_TO, 1, place(m.group(1)), "");
        m = Pattern.compile(
                "\\b(?:attack|kill|bite|fight|go get|get) (?:the |that |those |this |a |an )?(\\w+)"
        ).matcher(text);
        // Scans every verb occurrence until one is followed by a known target. In "go get the ball
        // and attack zombies", "ball" is skipped and "zombies" gives ATTACK on "zombie". If no
        // match is a target, the loop ends without a result.
        while (m.find()) {
            if (TARGETS.containsKey(m.group(1))) {
                return checked(Kind.ATTACK, 1, 0, TARGETS.get(m.group(1)));
            }
        }
        m = Pattern.compile(
                "\\b(?:ataca|atacale|mata|matale|muerde|pelea con|atrapa|agarra)"
                + " (?:a |al |a la |a los |a las |el |la |los |las |ese |esa |aquel |aquella )?(\\w+)"
        ).matcher(text);
        while (m.find()) {
            if (TARGETS.containsKey(m.group(1))) {
                return checked(Kind.ATTACK, 1, 0, TARGETS.get(m.group(1)));
            }
        }
        return null;
    }

    /**
     * "me" means the owner (index 0). Every word not listed (water, river, lake, agua, rio, lago)
     * falls to index 5.
     */
    private static int place(String word) {
        return switch (word) {
            case "me" -> 0;
            case "bed", "cama" -> 2;
            case "chest", "cofre", "baul" -> 3;
            case "door", "puerta" -> 4;
            default -> 5;
        };
    }

    /**
     * Parses "verb [me] noun phrase" to the end of the text, peeling off the from-home marker,
     * politeness words, trailing here/there and a leading article. It then reads an optional
     * leading count and resolves the rest to FOOD, "any" or an item id.
     */
    private static request fetchRequest(String text) {
        Matcher verb = Pattern.compile(
                "\\b(bring|get|fetch|find|pick up|hunt for|look for|search for|"
                + "trae|traeme|traer|traerme|dame|busca|buscame|recoge|recogeme|"
                + "consigue|consigueme|encuentra|encuentrame|caza|cazame)\\s+"
                + "(?:me\\s+)?(.+)$"
        ).matcher(text);
        if (!verb.find()) {
            return null;
        }

        // Hunting verbs are kept aside so they can be limited to food further down.
        boolean hunting = verb.group(1).matches("hunt for|caza|cazame");
        String noun = verb.group(2).strip();
        // The from-home flag is captured before the next step strips the phrase; it becomes
        // variant 1.
        boolean fromHome = noun.matches(
                ".*\\b(?:from (?:the |my )?(?:chest|home)|at home|del cofre|de casa)\\b.*"
        );
        // Removes the first marker and everything after it: "3 apples from the chest please"
        // becomes "3 apples".
        noun = noun.replaceFirst(
                "\\s+(?:from (?:the |my )?(?:chest|home)|at home|del cofre|de casa"
                + "|for me|to me|para mi|please|por favor)\\b.*$",
                ""
        ).strip();
        noun = noun.replaceFirst(
                "\\s+(?:(?:over )?(?:here|there)|(?:de )?alli|(?:de )?ahi)$",
                ""
        );
        // The article goes before the count is read, so "the 3 apples" still yields amount 3.
        noun = noun.replaceFirst(
                "^(?:some|an?|the|that|this|those|these|algo de|un|una|unos|unas|el|la|los|las|ese|esa|estos|estas)\\s+",
                ""
        );

        int amount = 1;
        // Without a leading number the amount stays 1; a count over 64 makes `checked` return
        // null.
        Matcher quantity = Pattern.compile("^(\\d+)\\s+(.+)$").matcher(noun);
        if (quantity.matches()) {
            amount = integer(quantity, 1);
            noun = quantity.group(2).strip();
        }

        // Generic food words become the FOOD wildcard; hunting verbs are allowed through only
        // here.
        if (noun.matches(
                "(?:some )?food|something to eat|anything to eat|meat|"
                + "comida|comidas|comer|de comer|para comer|algo para comer|"
                + "algo que comer|alimento|alimentos|carne"
        )) {
            return checked(Kind.FETCH_ITEM, amount, fromHome ? 1 : 0, FOOD);
        }
        // A hunting verb whose noun was not a food word produces no request, even if the noun
        // names a known item.
        if (hunting) {
            return null;
        }
        if (noun.matches("something|anything|item|thing|algo|cualquier cosa|cosa|objeto")) {
            return checked(Kind.FETCH_ITEM, amount, fromHome ? 1 : 0, "any");
        }

        // Lookup order: English key, Spanish key, then the English key without a trailing "s",
        // then without a trailing "es". "potatoes" misses as "potatoe" and hits as "potato".
        String id = ITEMS.get(noun);
        if (id == null) {
            id = SPANISH_ITEMS.get(noun);
        }
        if (id == null && noun.endsWith("s")) {
            id = ITEMS.get(noun.substring(0, noun.length() - 1));
        }
        if (id == null && noun.endsWith("es")) {
            id = ITEMS.get(noun.substring(0, noun.length() - 2));
        }

        return id == null ? null : checked(Kind.FETCH_ITEM, amount, fromHome ? 1 : 0, id);
    }

    /**
     * Looks for '-' or the Unicode minus sign at the start or after whitespace, followed by a
     * digit: "move -5 blocks north" is true, and null input is false.
     */
    static boolean negativeAmount(String words) {
        return words != null && Pattern.compile("(?:^|\\s)[-\\u2212]\\s*\\d").matcher(words).find();
    }

    /**
     * NFD decomposition followed by removal of marks drops accents ("dirígete" becomes "dirigete",
     * "ñ" becomes "n"). Every other non-alphanumeric character becomes a space, and runs of spaces
     * collapse. Null or blank input gives "", which no pattern matches.
     */
    private static String normalize(String words) {
        if (words == null || words.isBlank()) {
            return "";
        }
        return Normalizer.normalize(words, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll(" +", " ").trim();
    }

    /**
     * Mirrors the DIRECTIONS order; the -1 fallback would fail every range check in `valid()`.
     */
    private static int spanishDirection(String name) {
        return switch (name) {
            case "norte" -> 0;
            case "noreste" -> 1;
            case "este" -> 2;
            case "sureste" -> 3;
            case "sur" -> 4;
            case "suroeste" -> 5;
            case "oeste" -> 6;
            case "noroeste" -> 7;
            default -> -1;
        };
    }

    /**
     * Indices must stay aligned with EXPRESSIONS; several synonyms share one index, for example
     * "sorprendido" and "asustado" both mean 7.
     */
    private static int spanishExpression(String name) {
        return switch (name) {
            case "normal" -> 0;
            case "mirando fijo" -> 1;
            case "sospechoso" -> 2;
            case "feliz", "sonriente" -> 3;
            case "enojado", "enfadado" -> 4;
            case "suplicante" -> 5;
            case "triste" -> 6;
            case "ojos abiertos", "sorprendido", "asustado" -> 7;
            case "burlon" -> 8;
            default -> -1;
        };
    }

    /**
     * Digit runs too long for an int throw NumberFormatException and become -1, which fails every
     * range in `valid()`, so huge numbers end as null rather than an error.
     */
    private static int integer(Matcher matcher, int group) {
        try {
            return Integer.parseInt(matcher.group(group));
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * The single place where recognized values are turned into a result; anything outside the
     * ranges of `valid()` comes back as null.
     */
    private static request checked(Kind kind, int amount, int variant, String item) {
        request result = new request(kind, amount, variant, item);
        return result.valid() ? result : null;
    }

    /**
     * `indexOf` returns -1 for an unknown name, but the direction regexes only capture names that
     * are in DIRECTIONS.
     */
    private static int direction(String name) {
        return Arrays.asList(DIRECTIONS).indexOf(name);
    }

    /**
     * Replaces runs of English number words with digits, then Spanish ones, and finally turns
     * "un"/"una" before a unit word into "1". For example, "espera una segundo" becomes "espera 1
     * segundo", while "un pan" is left for the article stripping in `fetchRequest`.
     */
    public static String numbers(String text) {
        Map<String, Integer> values = new HashMap<>();
        String[] small = {"zero", "one", "two", "three", "four", "five", "six",
                "seven", "eight", "nine", "ten", "eleven", "twelve",
                "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
                "eighteen", "nineteen"};
        for (int i = 0; i < small.length; i++) {
            values.put(small[i], i);
        }
        String[] tens = {"twenty", "thirty", "forty", "fifty", "sixty",
                "seventy", "eighty", "ninety"};
        for (int i = 0; i < tens.length; i++) {
            values.put(tens[i], 20 + i * 10);
        }

        // The input is already normalized to single spaces, so splitting on one space yields the
        // word tokens.
        String[] tokens = text.split(" ");
        StringJoiner result = new StringJoiner(" ");
        for (int i = 0; i < tokens.length; i++) {
            if (!values.containsKey(tokens[i])) {
                result.add(tokens[i]);
                continue;
            }
            int value = values.get(tokens[i]);
            while (i + 1 < tokens.length) {
                String next = tokens[i + 1];
                // "hundred" multiplies the whole value accumulated so far: "two hundred" gives
                // 200, and "one hundred twenty" gives 100 and then 120.
                if (next.equals("hundred")) {
                    value *= 100;
                    i++;
                    continue;
                }
                // "and" is consumed only when a number word follows, so "two hundred and five"
                // gives 205, while the "and" in "five and go" is kept.
                if (next.equals("and") && i + 2 < tokens.length
                        && values.containsKey(tokens[i + 2])) {
                    i++;
                    continue;
                }
                if (!values.containsKey(next)) {
                    break;
                }
                value += values.get(next);
                i++;
            }
            // Each run of number words collapses into one digit token, and other tokens pass
            // through unchanged and in order.
            result.add(Integer.toString(value));
        }
        return spanishNumbers(result.toString())
                .replaceAll("\\b(?:un|una) (?=(?:bloques?|pasos?|grados?|segundos?|veces?)\\b)", "1 ");
    }

    /**
     * The same idea for Spanish: consecutive number words are summed, and a "y" between two number
     * words is dropped. "treinta y dos" gives 32 and "doscientos cincuenta" gives 250.
     */
    private static String spanishNumbers(String text) {
        String[] tokens = text.split(" ");
        StringJoiner result = new StringJoiner(" ");
        int index = 0;
        while (index < tokens.length) {
            Integer first = SPANISH_NUMBER_WORDS.get(tokens[index]);
            if (first == null) {
                result.add(tokens[index++]);
                continue;
            }
            // The loop starts again from the same token, so `first` is only used to decide that a
            // number run begins here, and its value is added inside the loop.
            int value = 0;
            while (index < tokens.length) {
                Integer next = SPANISH_NUMBER_WORDS.get(tokens[index]);
                if (next != null) {
                    value += next;
                    index++;
                } else if (tokens[index].equals("y") && index + 1 < tokens.length
                        && SPANISH_NUMBER_WORDS.containsKey(tokens[index + 1])) {
                    index++;
                } else {
                    break;
                }
            }
            result.add(Integer.toString(value));
        }
        return result.toString();
    }

    /**
     * Covers 0 to 29 as single words, the tens up to 90 and the hundreds up to 900; compound
     * numbers are formed by the summing in `spanishNumbers`.
     */
    private static Map<String, Integer> spanishNumberWords() {
        Map<String, Integer> values = new HashMap<>();
        String[] units = {"cero", "uno", "dos", "tres", "cuatro", "cinco",
                "seis", "siete", "ocho", "nueve"};
        for (int i = 0; i < units.length; i++) {
            values.put(units[i], i);
        }
        String[] teens = {"diez", "once", "doce", "trece", "catorce", "quince",
                "dieciseis", "diecisiete", "dieciocho", "diecinueve"};
        for (int i = 0; i < teens.length; i++) {
            values.put(teens[i], 10 + i);
        }
        String[] twenties = {"veinte", "veintiuno", "veintidos", "veintitres",
                "veinticuatro", "veinticinco", "veintiseis", "veintisiete",
                "veintiocho", "veintinueve"};
        for (int i = 0; i < twenties.length; i++) {
            values.put(twenties[i], 20 + i);
        }
        values.put("treinta", 30);
        values.put("cuarenta", 40);
        values.put("cincuenta", 50);
        values.put("sesenta", 60);
        values.put("setenta", 70);
        values.put("ochenta", 80);
        values.put("noventa", 90);
        // "cien" and "ciento" both count 100, so "ciento veinte" sums to 120.
        values.put("cien", 100);
        values.put("ciento", 100);
        values.put("doscientos", 200);
        values.put("trescientos", 300);
        values.put("cuatrocientos", 400);
        values.put("quinientos", 500);
        values.put("seiscientos", 600);
        values.put("setecientos", 700);
        values.put("ochocientos", 800);
        values.put("novecientos", 900);
        return Collections.unmodifiableMap(values);
    }
}
