/*
 * A per-node color callback that writes into a caller's array; combine runs both callbacks on the
 * same array, the second one last.
 */
package com.evtenia.jerry.client;

@FunctionalInterface
public interface vertices {
    void apply(int node, float[] outColor);

    /** Chain two drivers; a null side is simply absent. */
    static vertices combine(vertices a, vertices b) {
        if (a == null) return b;
        if (b == null) return a;
        return (node, out) -> {
            a.apply(node, out);
            b.apply(node, out);
        };
    }
}
