/*
 * Reports true once per press and ignores further presses until a release clears it.
 */
package com.evtenia.jerry.ai;

/** Edge detector that reports a press once until it is released. */
public final class latch {
    private boolean down;

    public boolean update(boolean pressed, boolean released) {
        if (released) down = false;
        // Release is applied first, so a call with both pressed and released still reports true.
        if (pressed && !down) {
            down = true;
            return true;
        }
        return false;
    }

    public void reset() { down = false; }
}
