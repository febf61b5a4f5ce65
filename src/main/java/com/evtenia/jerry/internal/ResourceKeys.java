/*
 * Returns the 32-byte master key as a new array on each call, so callers can wipe their copy.
 */
package com.evtenia.jerry.internal;

public final class ResourceKeys {
    private ResourceKeys() {
    }

    public static byte[] key() {
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }
}
