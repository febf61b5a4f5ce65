package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Who chat words are for: naming Tom opens a 160-tick window for follow-ups; Jerry's name or a late follow-up ends it.
class addressingTest {
    @Test
    void namingTomOpensAWindowThatFollowUpsDoNotStretch() {
        addressing window = new addressing();
        assertTrue(window.routeToTom("Tom, sit", 100));
        assertTrue(window.targetsTom("follow me", 260));
        assertFalse(window.targetsTom("follow me", 261));
        // A follow-up keeps the window's start.
        assertTrue(window.routeToTom("follow me", 250));
        assertFalse(window.listening(261));
    }

    @Test
    void jerrysNameGoesToJerryExceptInAHugForTom() {
        addressing window = new addressing();
        window.routeToTom("Tom, sit", 100);
        assertTrue(window.targetsTom("hug jerry", 120));
        assertFalse(window.targetsTom("hey jerry", 120));
        // Words for Jerry close the window.
        assertFalse(window.routeToTom("Jerry, sit", 130));
        assertFalse(window.targetsTom("follow me", 140));
        assertTrue(addressing.addressesTom("tom and jerry"));
        assertTrue(addressing.addressesJerry("hey cherry, sit"));
        assertFalse(addressing.addressesTom("tomato"));
    }
}
