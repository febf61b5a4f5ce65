// Stand-in for Minecraft's LevelAccessor: read and write access to a level's blocks, entities and ticks, for running the mod without the game.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7471_(BlockPos pos, boolean moving);

    void m_186460_(BlockPos pos, Block block, int delay);

    long m_46467_();

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);
}
