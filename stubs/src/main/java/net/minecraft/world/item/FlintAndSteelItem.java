// Stand-in for Minecraft's FlintAndSteelItem: lights an unlit candle (or other block with a lit property) it is used on, for running the mod without the game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }

    // A dry, unlit block with a lit property is lit; anything else is left alone (no fire is placed here).
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        if (!state.m_61138_(BlockStateProperties.LIT) || state.m_61143_(BlockStateProperties.LIT)
                || state.m_61138_(BlockStateProperties.WATERLOGGED) && state.m_61143_(BlockStateProperties.WATERLOGGED)) {
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.LIT, true), 11);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
