// Stand-in for Minecraft's SectionPos: a 16-block cube position and block/section coordinate conversion, for running the mod without the game.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    // The first block coordinate of a section coordinate.
    public static int m_123223_(int section) { return section << 4; }
}
