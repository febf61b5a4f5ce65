// Stand-in for Minecraft's Property: a named block state property with its allowed values, for running the mod without the game.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String m_61708_() { return name; }

    public Class<T> valueClass() { return type; }

    // Every value the property allows, in order; the first is the default.
    public abstract Collection<T> m_6908_();

    // The value's name as written in saved block states.
    public String nameOf(T value) { return value.toString(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + m_6908_() + "}"; }
}
