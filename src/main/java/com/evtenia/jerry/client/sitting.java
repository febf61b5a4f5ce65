/*
 * Animation helpers keyed off dialogue.returnEnd(): rise gives a 0 to 1 ramp, and flinch gives a
 * per-vertex callback that tilts the upper part of a model.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.dialogue;

/** Helpers for the sitting rise and flinch animations. */
final class sitting {
    private sitting() {}

    static float rise(float ticks) {
        // A 20-tick ramp after returnEnd; with returnEnd 40 and ticks 50 it gives 0.5, and it is
        // clamped to 0 before and to 1 after.
        return Math.max(0, Math.min(1, (ticks - dialogue.returnEnd()) / 20));
    }

    static vertices flinch(float ticks, float warningTicks) {
        // null means no flinch; only the open range from 0 to 20 ticks flinches.
        if (ticks <= 0 || ticks >= 20) return null;
        float remaining = Math.max(0, Math.min(1,
                (dialogue.returnEnd() - warningTicks) / 4));
        if (remaining == 0) return null;
        // A sine swell peaking at tick 10, at most 0.14 radians scaled by remaining.
        double angle = Math.sin(Math.PI * ticks / 20) * 0.14 * remaining;
        return (index, vertex) -> {
            // The weight is 0 at height 0.55 and below, rising to 1 at 1.2, so the tilt grows
            // towards the top.
            double weight = Math.max(0, Math.min(1, (vertex[1] - 0.55) / 0.65));
            double c = Math.cos(angle * weight);
            double s = Math.sin(angle * weight);
            double y = vertex[1] - 0.55;
            double z = vertex[2];
            // Rotates y and z about the pivot at height 0.55; the normal in slots 4 and 5 gets the
            // same rotation without the pivot.
            vertex[1] = (float) (0.55 + y * c - z * s);
            vertex[2] = (float) (y * s + z * c);
            double ny = vertex[4];
            double nz = vertex[5];
            vertex[4] = (float) (ny * c - nz * s);
            vertex[5] = (float) (ny * s + nz * c);
        };
    }
}
