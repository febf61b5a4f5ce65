// Stand-in for Minecraft's ProfilerFiller: names timed sections; nothing is timed here, for running the mod without the game.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    // push
    default void m_6180_(String name) {
    }

    // pop
    default void m_7238_() {
    }

    // popPush
    default void m_6182_(String name) {
        m_7238_();
        m_6180_(name);
    }

    // startTick
    default void m_7242_() {
    }

    // endTick
    default void m_7241_() {
    }
}
