// Stand-in for Minecraft's LevelHeightAccessor: the vertical build range of a level and its 16-block sections, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() { return m_141937_() + m_141928_(); }

    default int m_151559_() { return m_141928_() >> 4; }

    default int minSection() { return m_141937_() >> 4; }

    default int m_151566_(int sectionY) { return sectionY - minSection(); }

    default int m_151568_(int index) { return index + minSection(); }

    default boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }
}
