// Stand-in for Minecraft's ChestType: single and double chest halves, for running the mod without the game.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE("single"),
    LEFT("left"),
    RIGHT("right");

    private final String name;

    ChestType(String name) { this.name = name; }

    // The other half's type.
    public ChestType m_61486_() {
        return this == LEFT ? RIGHT : this == RIGHT ? LEFT : SINGLE;
    }

    @Override
    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
