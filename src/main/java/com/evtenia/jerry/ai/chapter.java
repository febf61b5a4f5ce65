/*
 * Lists the story chapters in order, each bound to an intrigue.Stage that several chapters may
 * share. Each chapter answers to three names: the short id(), the command string from
 * previousId(), and the lowercase constant name from legacyId(). named() maps any of them back to
 * its chapter.
 */
package com.evtenia.jerry.ai;

import java.util.Locale;

public enum chapter {
    REUNION(intrigue.Stage.REUNION, "meet_jerry", "Meet the false Jerry"),
    CAT_VISIT(intrigue.Stage.WATCHING, "cat_visit", "The cat's first visit"),
    CAT_INSPECTION(intrigue.Stage.INSPECTION, "cat_conversation", "The cat's conversation"),
    PREPARATION(intrigue.Stage.PREPARATION, "build_trap", "Build the trap"),
    FISHING(intrigue.Stage.PREPARATION, "fishing", "Go fishing"),
    PLAY(intrigue.Stage.BOND, "play", "Play with Jerry"),
    RESCUE(intrigue.Stage.BOND, "bridge_rescue", "The bridge rescue"),
    WAITING(intrigue.Stage.WAITING, "wait_for_cat", "Wait for the cat"),
    CAT_RETURN(intrigue.Stage.RETURN_VISIT, "cat_return", "The cat returns"),
    HIDING(intrigue.Stage.AFTERMATH, "hide_in_chest", "Jerry hides in a chest"),
    APOLOGY(intrigue.Stage.APOLOGY, "apology", "Jerry's apology"),
    ABDUCTION(intrigue.Stage.ABDUCTION, "jerry_taken", "Jerry is taken away"),
    RITUAL(intrigue.Stage.RITUAL, "ritual", "The ritual"),
    MEMORY(intrigue.Stage.MEMORY, "memory", "Jerry's memory"),
    RELEASE(intrigue.Stage.RELEASE, "free_jerry", "Jerry is released"),
    ARRIVAL(intrigue.Stage.ARRIVAL, "pickles_arrives", "Pickles arrives"),
    CONTAINED(intrigue.Stage.ARRIVAL, "pickles_caged", "Mr. Pickles is caged");

    /**
     * Not unique: FISHING and PREPARATION, for example, both map to intrigue.Stage.PREPARATION.
     */
    public final intrigue.Stage stage;
    /**
     * Returned by previousId() and accepted by named().
     */
    private final String command;
    private final String title;

    chapter(intrigue.Stage stage, String command, String title) {
        this.stage = stage;
        this.command = command;
        this.title = title;
    }

    public String id() {
        return switch (this) {
            case REUNION -> "meet";
            case CAT_VISIT -> "cat";
            case CAT_INSPECTION -> "talk";
            case PREPARATION -> "trap";
            case FISHING -> "fish";
            case PLAY -> "play";
            case RESCUE -> "bridge";
            case WAITING -> "wait";
            case CAT_RETURN -> "return";
            case HIDING -> "hide";
            case APOLOGY -> "sorry";
            case ABDUCTION -> "taken";
            case RITUAL -> "ritual";
            case MEMORY -> "memory";
            case RELEASE -> "free";
            case ARRIVAL -> "pickles";
            case CONTAINED -> "caged";
        };
    }

    public String previousId() {
        return command;
    }

    /**
     * Tries each chapter in declaration order against all three names and returns the first match,
     * so "trap", "build_trap" and "preparation" all give PREPARATION; an unknown or null id
     * returns null.
     */
    public static chapter named(String id) {
        for (chapter chapter : values()) {
            if (chapter.id().equals(id) || chapter.previousId().equals(id)
                    || chapter.legacyId().equals(id)) {
                return chapter;
            }
        }
        return null;
    }

    public String title() {
        return title;
    }

    /**
     * Locale.ROOT keeps the result independent of the default locale, so CAT_RETURN always becomes
     * "cat_return".
     */
    public String legacyId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
