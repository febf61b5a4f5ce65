// Stand-in for Minecraft's StringRepresentable: a value with a stable lower-case name, for running the mod without the game.
package net.minecraft.util;

public interface StringRepresentable {
    // getSerializedName
    String m_7912_();
}
