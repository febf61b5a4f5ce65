// Stand-in for Minecraft's WalkNodeEvaluator: judges blocks for walking mobs (solid, open, walkable floor, doors), for running the mod without the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    // A place the mob's whole height fits into, judged by its feet block and the blocks above.
    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        BlockPathTypes feet = m_8086_(level, x, y, z);
        if (feet == BlockPathTypes.BLOCKED || feet == BlockPathTypes.DOOR_WOOD_CLOSED && !f_77318_
                || feet == BlockPathTypes.DOOR_IRON_CLOSED) {
            return feet == BlockPathTypes.DOOR_WOOD_CLOSED && f_77318_ ? BlockPathTypes.WALKABLE_DOOR : BlockPathTypes.BLOCKED;
        }
        int height = mob == null ? 2 : Math.max(1, (int) Math.ceil(mob.m_20206_()));
        for (int up = 1; up < height; up++) {
            if (m_8086_(level, x, y + up, z) == BlockPathTypes.BLOCKED) {
                return BlockPathTypes.BLOCKED;
            }
        }
        return feet == BlockPathTypes.DOOR_WOOD_CLOSED ? BlockPathTypes.WALKABLE_DOOR : feet;
    }

    // One block: solid blocks are BLOCKED, doors by their state, an open block over a solid one WALKABLE, else OPEN.
    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock) {
            if (state.m_61143_(DoorBlock.f_52727_)) {
                return BlockPathTypes.DOOR_OPEN;
            }
            return BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        if (!state.m_60812_(level, pos).m_83281_()) {
            return BlockPathTypes.BLOCKED;
        }
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60812_(level, below).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.WALKABLE;
    }
}
