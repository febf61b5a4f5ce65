// Stand-in for Minecraft's StateDefinition: the properties a block's states carry, and one shared state per combination of values, for running the mod without the game.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.factory = factory;
    }

    // The state with each property at its first value.
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.m_6908_().iterator().next());
        return state(values);
    }

    // The one state holding exactly these values.
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        // The game's definition builds every combination when it is created, while this one makes
        // each state on first request and reuses it after.
        S found = states.get(values);
        if (found == null) {
            Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            found = factory.apply(owner, copy);
            states.put(copy, found);
        }
        return found;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are refused here, while the game's builder also refuses
                // badly formed names and properties with fewer than two values.
                if (properties.containsKey(property.m_61708_()))
                    throw new IllegalArgumentException(owner + " has duplicate property: " + property.m_61708_());
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
