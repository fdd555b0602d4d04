// Stand-in for Forge's ParallelDispatchEvent: a setup event whose enqueued work runs on the loading thread (here at once)
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    /**
     * Runs work at once on the caller; Forge defers it.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, Runnable::run); }
}
