// Stand-in for Minecraft's SynchedEntityData: an entity's defined values by accessor, telling the entity when one changes, for running the mod without the game.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    // highest id defined so far by each entity class
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    // defineId: ids continue after those of the class's ancestors
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID) {
            int last = -1;
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                Integer found = LAST_ID.get(c);
                if (found != null) {
                    last = found;
                    break;
                }
            }
            int id = last + 1;
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            LAST_ID.put(clazz, id);
            return serializer.m_135021_(id);
        }
    }

    // define: the first value of an accessor
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.m_135015_());
        if (item == null) throw new IllegalArgumentException("Unknown data item " + accessor.m_135015_() + " for " + entity);
        return (DataItem<T>) item;
    }

    // get
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    // set: a changed value marks it dirty and tells the entity
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_276349_(accessor, value, false);
    }

    // set, optionally even when equal
    public <T> void m_276349_(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.m_7350_(accessor);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
