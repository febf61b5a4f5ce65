/*
 * Picks the face to show: ordinary keeps 5 and 6, turns 11 into 6, and shows 16 when petted or
 * listening; impostor turns 9 or 16 into 1 or 0 depending on phase.
 */
package com.evtenia.jerry.ai;

public final class expressions {
    private expressions() {}

    public static int ordinary(int face, boolean petted, boolean hearing, activity currentActivity) {
        if (face == 5 || face == 6) return face;
        if (face == 11) return 6;
        if (petted || hearing && currentActivity == activity.LISTEN) return 16;
        return face == 16 ? 16 : 0;
    }

    public static int impostor(int face, int phase) {
        if (face != 9 && face != 16) return face;
        return phase >= 2 ? 1 : 0;
    }
}
