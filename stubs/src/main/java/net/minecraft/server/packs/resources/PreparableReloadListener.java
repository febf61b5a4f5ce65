// Stand-in for Minecraft's PreparableReloadListener: work done when resources reload, in a prepare and an apply stage, for running the mod without the game.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    // reload: prepare on backgroundExecutor, wait at the barrier, apply on gameExecutor
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                    ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    // runs one listener to the end on the calling thread
    static void reloadNow(PreparableReloadListener listener, ResourceManager manager) {
        Executor direct = Runnable::run;
        listener.m_5540_(CompletableFuture::completedFuture, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, direct, direct).join();
    }

    @FunctionalInterface
    interface PreparationBarrier {
        // wait
        <T> CompletableFuture<T> m_6769_(T prepared);
    }
}
