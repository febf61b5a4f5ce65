/*
 * Gives out rising nonzero tokens; only the newest started token counts as current until stop
 * clears it.
 */
package com.evtenia.jerry.ai;

public final class session {
    private long generation;
    private volatile long active;

    public synchronized long start() { return active = ++generation; }

    public void stop() { active = 0; }

    public boolean current(long token) { return token != 0 && active == token; }
}
