// Stand-in for the game (Minecraft 1.20.1 / Forge 47): work queued for the main thread.
package net.minecraftforge.standin;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

/** Work that setup events and packet handlers enqueue; the loader and the ticking loop run it. */
public final class MainThread {
    private record Task(Runnable work, CompletableFuture<Void> done) {}

    private static final Queue<Task> QUEUE = new ArrayDeque<>();

    private MainThread() {}

    public static synchronized CompletableFuture<Void> submit(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        QUEUE.add(new Task(work, done));
        return done;
    }

    /** Runs everything queued so far, including work queued while running. */
    public static void runAll() {
        Task t;
        while ((t = poll()) != null) {
            try {
                t.work().run();
                t.done().complete(null);
            } catch (RuntimeException | Error e) {
                t.done().completeExceptionally(e);
                throw e;
            }
        }
    }

    private static synchronized Task poll() { return QUEUE.poll(); }
}
