// Stand-in for Minecraft's BaseEntityBlock: a block with a block entity, drawn by its renderer rather than a model, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) { super(properties); }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
}
