/*
 * Gives a block's opacity on a 0..1 scale. Doors and trapdoors whose f_61446_ property is false
 * count as fully opaque. Other blocks divide m_60739_ by 15, capped at 1, so a value of 3 gives
 * 0.2.
 */
package com.evtenia.jerry.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Light opacity of a block, with closed doors and trapdoors treated as fully opaque. */
final class occlusion {
	static float opacity(BlockState state, BlockGetter level, BlockPos position) {
		if ((state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof TrapDoorBlock)
			&& !state.m_61143_(BlockStateProperties.f_61446_)) return 1f;
		return Math.min(1f, state.m_60739_(level, position) / 15f);
	}

	private occlusion() {}
}
