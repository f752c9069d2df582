/*
 * Base for continuations that deliver their final state once: complete sets a flag under the
 * object's lock, then picks the delivery path from direct after the lock is released.
 */
package unnamed;

/**
 * A continuation in a context. Its final state (a value or a FailedState) is passed on once by
 * complete: through resumeWith (dispatched) or, when built direct, resumeWithDirect (finished in
 * the caller's frame).
 */
public abstract class BaseContinuation implements Resumable {
    public final CoroutineElement context;
    public final boolean direct;
    /**
     * Guarded by this; once it is true, complete returns at once, so a second value or failure is
     * dropped.
     */
    private boolean completed;

    public BaseContinuation(CoroutineElement context, boolean direct) {
        this.context = context;
        this.direct = direct;
    }

    @Override
    public CoroutineElement getContext() {
        return context;
    }

    @Override
    public abstract void resumeWith(Object state);

    /**
     * Subclasses built direct override this; by default it behaves like resumeWith.
     */
    public void resumeWithDirect(Object state) {
        resumeWith(state);
    }

    /** Passes the final state on; later calls are ignored. */
    public final void complete(Object state) {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
        }
        if (direct) {
            resumeWithDirect(state);
        } else {
            resumeWith(state);
        }
    }
}
