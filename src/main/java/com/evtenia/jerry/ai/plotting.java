/*
 * Holds the chapter's plotting clock in the PlanTicks tag, counting once per tick while players
 * are present and stopping just past END. Milestones such as the chest window and the message
 * ticks are read off this clock.
 */
package com.evtenia.jerry.ai;

import net.minecraft.nbt.CompoundTag;

final class plotting {
    static final int CHEST_START = 180;
    static final int CHEST_END = 340;
    static final int END = 700;
    static final String CLOCK = "PlanTicks";

    private plotting() {
    }

    /**
     * Returns the value before the increment, or -1 without players; for example a stored 700
     * returns 700 and stores 701, and after that 701 is returned and never changes.
     */
    static int tick(CompoundTag chapter, boolean players) {
        int tick = Math.max(0, chapter.m_128451_(CLOCK));
        if (players && tick <= END) {
            chapter.m_128405_(CLOCK, tick + 1);
        }
        return players ? tick : -1;
    }

    static boolean finished(CompoundTag chapter) {
        return chapter.m_128451_(CLOCK) > END;
    }

    static void finish(CompoundTag chapter) {
        chapter.m_128405_(CLOCK, END + 1);
    }

    static String message(int tick) {
        return tick == 0 ? "LET'S DISCUSS" : tick == CHEST_END ? "FISH|TRAP|WATER" : "";
    }
}
