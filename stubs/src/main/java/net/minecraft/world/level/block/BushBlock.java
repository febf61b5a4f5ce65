// Stand-in for Minecraft's BushBlock: a small plant one walks through, for running the mod without the game.
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock(Properties properties) { super(properties.noCollision()); }
}
