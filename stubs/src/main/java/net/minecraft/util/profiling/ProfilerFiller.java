// Stand-in for Minecraft's ProfilerFiller: names timed sections; nothing is timed here, for running the mod without the game.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
