/*
 * Derives idle-action timing and choice from a phase, a night counter and a salt value.
 */
package com.evtenia.jerry.ai;

/** Selects bounded idle-behavior parameters independent of Minecraft state. */
public final class mannerisms {
    private mannerisms() {}

    public static int interval(int phase, int salt) {
        // Gives 900 to 1500 before phase 3 and 700 to 1300 from phase 3 on; floorMod keeps
        // negative salts in range, e.g. salt 5 adds 685 % 601 = 84.
        return (phase < 3 ? 900 : 700) + Math.floorMod(salt * 137, 601);
    }

    public static retort choose(int phase, long night, boolean played, int salt) {
        retort[] early = {retort.STARE, retort.WATCH_TOM, retort.LOOK_AWAY,
                retort.EMPTY_STARE, retort.HEAD_TILT, retort.AVOID_TOM,
                retort.HOLD_BREATH, retort.SIDE_EYE, retort.SHADOW_TOM, retort.WATCH_HANDS};
        retort[] late = {retort.WATCH_TOM, retort.SHADOW_TOM, retort.DELAYED_SMILE,
                retort.LOOK_BEHIND, retort.AVOID_TOM, retort.EMPTY_STARE,
                retort.SILENT_GRIN, retort.HEAD_TILT, retort.HOLD_BREATH,
                retort.BACK_AWAY, retort.WATCH_DOOR};
        // The late pool is used only from phase 3 onward, once night reaches 3600.
        retort[] pool = phase >= 3 && night >= 3600L ? late : early;
        retort choice = pool[Math.floorMod(salt, pool.length)];
        // When played is false, the three actions that social names are replaced with SIDE_EYE.
        return !played && social(choice) ? retort.SIDE_EYE : choice;
    }

    public static boolean social(retort action) {
        return action == retort.WATCH_TOM || action == retort.SHADOW_TOM
                || action == retort.AVOID_TOM;
    }
}
