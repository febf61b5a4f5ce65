// Stand-in for the animation library's DataTicket: a typed key for per-frame data on an AnimationState.
package com.evtenia.jerry.internal.animation.core.object;

public final class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    @Override
    public String toString() {
        return "DataTicket{" + id + "}";
    }
}
