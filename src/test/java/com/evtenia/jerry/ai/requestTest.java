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
        assertEquals(new request(request.Kind.MOVE, 3, 2, ""), request.recognize("walk three blocks east"));
    }

    @Test
    void negativeAndNegatedOrdersAreRefused() {
        assertNull(request.recognize("walk -5 blocks north"));
        assertNull(request.recognize("don't walk 5 blocks north"));
    }
}
