/*
 * Checks request.recognize, which maps one English or Spanish sentence to a request record of
 * kind, number, variant and item name, or to null when the order is refused. Records are compared
 * whole, so number, variant and item must all agree.
 */
package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

// Request recognition: the numbers and directions of a spoken or typed order.
class requestTest {
    @Test
    void movesInEnglishAndSpanishGiveTheSameRequest() {
        request english = request.recognize("walk 5 blocks north");
        assertEquals(new request(request.Kind.MOVE, 5, 0, ""), english);
        assertEquals(english, request.recognize("camina 5 bloques al norte"));
        // Number words count too: 'three' gives 3, and east gives variant 2.
        assertEquals(new request(request.Kind.MOVE, 3, 2, ""), request.recognize("walk three blocks east"));
    }

    @Test
    void turnsBarksAndFetchesKeepTheirNumbersAndSides() {
        assertEquals(new request(request.Kind.TURN, 90, 0, ""), request.recognize("turn left 90 degrees"));
        assertEquals(new request(request.Kind.TURN, 45, 1, ""), request.recognize("turn right 45 degrees"));
        assertEquals(new request(request.Kind.TURN, 90, 0, ""), request.recognize("gira a la izquierda 90 grados"));
        assertEquals(new request(request.Kind.BARK, 3, 0, ""), request.recognize("bark 3 times"));
        // 'quickly' sets the bark variant to 1; without it the variant is 0.
        assertEquals(new request(request.Kind.BARK, 3, 1, ""), request.recognize("bark 3 times quickly"));
        assertEquals(new request(request.Kind.FETCH_ITEM, 3, 0, "apple"), request.recognize("bring me three apples"));
        assertEquals(new request(request.Kind.FETCH_ITEM, 3, 0, "apple"), request.recognize("traeme 3 manzanas"));
        // Naming the chest as the source sets variant 1, and the plural 'apples' or 'manzanas' is
        // stored as 'apple'.
        assertEquals(new request(request.Kind.FETCH_ITEM, 3, 1, "apple"), request.recognize("bring me 3 apples from the chest"));
        // Compass points: north 0, east 2, south 4, west 6.
        assertEquals(4, request.recognize("camina 5 bloques al sur").variant());
        assertEquals(6, request.recognize("walk 5 blocks west").variant());
    }

    @Test
    void negativeNegatedAndOutOfRangeOrdersAreRefused() {
        // Zero is refused, as are counts past each kind's limit: 100 blocks, 400 degrees, 30 barks
        // and 100 apples all give null.
        assertNull(request.recognize("walk 0 blocks north"));
        assertNull(request.recognize("walk 100 blocks north"));
        assertNull(request.recognize("turn left 400 degrees"));
        assertNull(request.recognize("bark 30 times"));
        assertNull(request.recognize("bring me 100 apples"));
        assertNull(request.recognize("walk -5 blocks north"));
        // A negated order gives null rather than a move.
        assertNull(request.recognize("don't walk 5 blocks north"));
    }
}
