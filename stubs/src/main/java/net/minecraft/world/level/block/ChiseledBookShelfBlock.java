// Stand-in for Minecraft's ChiseledBookShelfBlock: a bookshelf facing one way with six book slots, for running the mod without the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ChiseledBookShelfBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty[] SLOTS = new BooleanProperty[6];

    static {
        for (int slot = 0; slot < SLOTS.length; slot++) SLOTS[slot] = BooleanProperty.create("slot_" + slot + "_occupied");
    }

    public ChiseledBookShelfBlock(Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
        builder.m_61104_(SLOTS);
    }
}
