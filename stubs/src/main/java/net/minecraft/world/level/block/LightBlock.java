// Stand-in for Minecraft's LightBlock: the invisible block that gives light, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's class, this stub adds noCollision, replaceable and light from LEVEL to
 * whatever properties it is given.
 */
public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = BlockStateProperties.LEVEL;

    public LightBlock(Properties properties) {
        super(properties.noCollision().replaceable().m_222994_().m_60953_(state -> state.m_61143_(f_153657_)));
        m_49959_(m_49966_().m_61124_(f_153657_, 15));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_153657_, BlockStateProperties.WATERLOGGED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
}
