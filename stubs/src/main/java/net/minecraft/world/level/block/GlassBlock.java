// Stand-in for Minecraft's GlassBlock: a plain glass block, for running the mod without the game.
package net.minecraft.world.level.block;

public class GlassBlock extends AbstractGlassBlock {
    public GlassBlock(Properties properties) { super(properties); }
}
