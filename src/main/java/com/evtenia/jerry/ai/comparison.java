/*
 * Fixed timeline for a comparison scene: at maps set ticks to beats, next moves the counter on
 * only when player is true, and finished reports the end.
 */
package com.evtenia.jerry.ai;

public final class comparison {
    public static final int END = 360;

    public enum Beat {NONE, SWAP, REAL_PLEADS, COPY_PLEA, REAL_NOTICES, REAL_LISTENS, FINISH}

    private comparison() {
    }

    public static boolean eligible(int reveal) {
        return !suspense.normal(reveal) && suspense.revealTick(reveal) > 650;
    }

    public static Beat at(int tick) {
        return switch (tick) {
            case 0, 220, 320 -> Beat.SWAP;
            case 30 -> Beat.REAL_PLEADS;
            case 70 -> Beat.COPY_PLEA;
            case 120, 240 -> Beat.REAL_NOTICES;
            case 160, 280 -> Beat.REAL_LISTENS;
            case END -> Beat.FINISH;
            default -> Beat.NONE;
        };
    }

    public static int next(int elapsed, boolean player) {
        // Kept within 0 to 361: elapsed 360 with player true gives 361, which finished accepts,
        // and 361 stays 361.
        return Math.min(END + 1, Math.max(0, elapsed) + (player ? 1 : 0));
    }

    public static boolean finished(int elapsed) {
        return elapsed > END;
    }
}
