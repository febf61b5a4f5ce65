// Stand-in for Minecraft's DripstoneThickness: the parts of a dripstone column, for running the mod without the game.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DripstoneThickness implements StringRepresentable {
    TIP_MERGE("tip_merge"),
    TIP("tip"),
    FRUSTUM("frustum"),
    MIDDLE("middle"),
    BASE("base");

    private final String name;

    DripstoneThickness(String name) { this.name = name; }

    @Override
    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
