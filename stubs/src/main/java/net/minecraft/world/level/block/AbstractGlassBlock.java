// Stand-in for Minecraft's AbstractGlassBlock: a see-through glass block, for running the mod without the game.
package net.minecraft.world.level.block;

public abstract class AbstractGlassBlock extends Block {
    protected AbstractGlassBlock(Properties properties) { super(properties.m_60955_()); }
}
