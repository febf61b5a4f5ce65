/*
 * Checks obedience.plan, which turns one order sentence into an ordered list of request values
 * that is compared with records built directly. A failing step gives an empty list, not a shorter
 * one, so each refusal case checks for emptiness.
 */
package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

// Chained orders: the words that split a chain, at most four steps, and a guard or patrol only as the last step.
class obedienceTest {
    /**
     * Variant 0 is north and the empty string means no item, as request.recognize gives for a
     * plain walk.
     */
    private static final request WALK = new request(request.Kind.MOVE, 3, 0, "");
    private static final request BARK = new request(request.Kind.BARK, 2, 0, "");

    @Test
    void thenLuegoAndSemicolonsSplitAChain() {
        assertEquals(List.of(WALK, BARK), obedience.plan("walk 3 blocks north then bark 2 times"));
        assertEquals(List.of(WALK, BARK), obedience.plan("walk 3 blocks north; bark 2 times"));
        assertEquals(List.of(WALK, BARK), obedience.plan("camina 3 bloques al norte luego ladra 2 veces"));
    }

    @Test
    void aChainIsAllOrNothing() {
        String four = "walk 1 blocks north then walk 1 blocks east then walk 1 blocks south then walk 1 blocks west";
        assertEquals(4, obedience.plan(four).size());
        // A fifth step empties the whole plan instead of dropping the extra step: four steps pass,
        // five give nothing.
        assertTrue(obedience.plan(four + " then bark 1 times").isEmpty());
        assertEquals(request.Kind.GUARD, obedience.plan("bark 2 times then guard this spot within 8 blocks").get(1).kind());
        assertTrue(obedience.plan("guard this spot within 8 blocks then bark 2 times").isEmpty());
        assertTrue(obedience.plan("patrol clockwise at 6 blocks then bark 2 times").isEmpty());
        assertTrue(obedience.plan("walk 3 blocks north then blorf").isEmpty());
        // A refused step anywhere, such as a negative count, voids the valid steps before it too.
        assertTrue(obedience.plan("walk -3 blocks north then bark 2 times").isEmpty());
    }
}
