// Stand-in for Minecraft's TorchBlock: a standing torch, for running the mod without the game.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
    public TorchBlock(Properties properties) { super(properties.noCollision().m_60953_(state -> 14)); }
}
