/*
 * Caps how many blocks of the underlying dispatcher run at once. Blocks go into a queue, and a
 * slot counter limits the running loops to parallelism. Each loop pulls further blocks through
 * nextTask and gives its slot back once the queue is empty.
 */
package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** A view of dispatcher that runs at most parallelism blocks at a time, each loop a TaskLoop. */
public final class CoroutineState extends TaskDispatcher {
    public final TaskDispatcher dispatcher;
    public final int parallelism;
    /**
     * Lock-free queue shared by dispatch and by every running loop.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger running = new AtomicInteger();

    public CoroutineState(TaskDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public void dispatch(CoroutineElement context, Runnable block) {
        queue.add(block);
        // When all parallelism slots are taken, the block stays queued for a running loop to pick
        // up.
        while (reserve()) {
            Runnable first = queue.poll();
            if (first != null) {
                dispatcher.dispatch(this, new TaskLoop(this, first));
                return;
            }
            // A slot was reserved but another loop emptied the queue, so the slot is returned; the
            // loop tries again only if a block appeared meanwhile.
            running.decrementAndGet();
            if (queue.isEmpty()) {
                return;
            }
        }
    }

    /** The next queued block; null after giving up the loop's slot when none is left. */
    public Runnable nextTask() {
        while (true) {
            Runnable next = queue.poll();
            if (next != null) {
                return next;
            }
            running.decrementAndGet();
            // A block queued while the slot was held is taken up again, so none is lost.
            if (queue.isEmpty() || !reserve()) {
                return null;
            }
        }
    }

    /**
     * Takes one slot by compare-and-set if fewer than parallelism are in use; e.g. with
     * parallelism 2 and running at 2 it returns false.
     */
    private boolean reserve() {
        while (true) {
            int n = running.get();
            if (n >= parallelism) {
                return false;
            }
            if (running.compareAndSet(n, n + 1)) {
                return true;
            }
        }
    }
}
