// Stand-in for Minecraft's AbstractCandleBlock: a block of candles that can be lit, for running the mod without the game.
package net.minecraft.world.level.block;

public abstract class AbstractCandleBlock extends Block {
    protected AbstractCandleBlock(Properties properties) { super(properties); }
}
