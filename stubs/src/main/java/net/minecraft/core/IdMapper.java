// Stand-in for Minecraft's IdMapper: an IdMap that hands out ids in adding order, for running the mod without the game.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public IdMapper() {
    }

    // addMapping
    public synchronized void m_122664_(T value, int id) {
        ids.put(value, id);
        while (values.size() <= id) values.add(null);
        values.set(id, value);
    }

    // add: the next free id
    public synchronized void m_122667_(T value) {
        if (!ids.containsKey(value)) m_122664_(value, values.size());
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return values.stream().filter(v -> v != null).toList().iterator();
    }
}
