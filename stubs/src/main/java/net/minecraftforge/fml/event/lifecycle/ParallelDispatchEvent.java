// Stand-in for Forge's ParallelDispatchEvent: setup events whose enqueued work runs on the loading thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    // Loading here is single-threaded, so the work runs now, on the thread posting the event.
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // A failure propagates to the bus, which reports it like a listener's own exception.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
