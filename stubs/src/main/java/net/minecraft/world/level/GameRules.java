// Stand-in for Minecraft's GameRules: named rule values (boolean or whole number) with their defaults, for running the mod without the game.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();

    public static final Key<BooleanValue> f_46132_ = bool("mobGriefing", true);
    public static final Key<BooleanValue> f_46134_ = bool("doMobSpawning", true);
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    private static Key<BooleanValue> bool(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id, () -> new BooleanValue(value));
        KEYS.put(id, key);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.make());
    }

    public boolean m_46207_(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Factory<T> factory;

        private Key(String id, Factory<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        @Override
        public String toString() { return id; }
    }

    private interface Factory<T> {
        T make();
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        /**
         * No setter exists, so a rule keeps its default; the game's BooleanValue can be changed.
         */
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
    }
}
