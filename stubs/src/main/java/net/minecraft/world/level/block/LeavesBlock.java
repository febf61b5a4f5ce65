// Stand-in for Minecraft's LeavesBlock: leaves, for running the mod without the game.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) { super(properties.m_60955_()); }
}
