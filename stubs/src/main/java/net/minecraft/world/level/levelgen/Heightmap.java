// Stand-in for Minecraft's Heightmap: the kinds of top-block height a column has, for running the mod without the game.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    // Whether a state blocks movement (has a collision shape).
    private static boolean blocksMotion(BlockState state) {
        return !state.m_60795_() && state.m_60734_().properties().hasCollision();
    }

    public enum Types {
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR(Heightmap::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || !state.m_60819_().m_76178_())
                && !(state.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        // Whether a state counts as the top of the column for this kind.
        public boolean counts(BlockState state) { return counts.test(state); }
    }
}
