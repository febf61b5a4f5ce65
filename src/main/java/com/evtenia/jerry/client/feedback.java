/*
 * Tracks when a shown kind started and detects the moment listening turns on.
 */
package com.evtenia.jerry.client;

final class feedback {
    private int kind;
    private boolean active;
    private long started;

    /**
     * Returns true only when listening starts while audible; a change of kind or a backward tick
     * restarts the clock.
     */
    boolean update(int visibleKind, boolean listening, boolean audible, long tick) {
        boolean appeared = listening && !active;
        if (visibleKind != kind || tick < started) started = tick;
        kind = visibleKind;
        active = listening;
        return appeared && audible;
    }

    /**
     * Kind 0 or a mismatch gives 0; a non-finite partial counts as 0.
     */
    float age(int visibleKind, long tick, float partial) {
        return visibleKind == 0 || visibleKind != kind || tick < started ? 0f
            : Math.max(0f, tick - started + (Float.isFinite(partial) ? partial : 0f));
    }
}
