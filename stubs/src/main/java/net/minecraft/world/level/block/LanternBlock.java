// Stand-in for Minecraft's LanternBlock: a lantern, for running the mod without the game.
package net.minecraft.world.level.block;

public class LanternBlock extends Block {
    public LanternBlock(Properties properties) { super(properties.m_60955_()); }
}
