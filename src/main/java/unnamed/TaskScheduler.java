/*
 * Wraps a thread pool that runs submitted blocks on named daemon threads. A block's failure goes
 * to the running thread's uncaught exception handler instead of escaping into the executor.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of daemon workers named name-worker-N. Non-blocking blocks queue for at most core
 * workers; idle workers exit after idleTimeout seconds. A throwing block leaves the pool running.
 */
public final class TaskScheduler {
    public final String name;
    /**
     * Counts every thread ever created, for naming. Numbers are not reused after a worker exits.
     */
    private final AtomicInteger workers = new AtomicInteger();
    private final ThreadPoolExecutor executor;

    public TaskScheduler(int corePoolSize, int maxPoolSize, long idleTimeout, String name) {
        this.name = name;
        // With an unbounded queue the pool never grows past corePoolSize.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, idleTimeout, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), block -> {
                    Thread worker = new Thread(block, name + "-worker-" + workers.incrementAndGet());
                    // Daemon threads do not keep the JVM alive.
                    worker.setDaemon(true);
                    return worker;
                });
        // Lets core workers exit when idle too, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public void submit(Runnable block, Object taskContext) {
        executor.execute(() -> {
            try {
                block.run();
            } catch (Throwable t) {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
            }
        });
    }
}
