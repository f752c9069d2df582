/*
 * Base for executors of continuation blocks. Each one also stores itself in a context under a
 * single shared key.
 */
package unnamed;

/** Runs blocks on its own threads; it is also the context element under the key companion. */
public abstract class TaskDispatcher extends KeyedContextElement {
    /**
     * Every dispatcher uses this key, so a context holds at most one dispatcher.
     */
    public static final TaskContextKey companion = new TaskContextKey() {
    };

    public TaskDispatcher() {
        super(companion);
    }

    /** Runs block soon on this dispatcher's threads, never inline. */
    public abstract void dispatch(CoroutineElement context, Runnable block);

    public boolean needsDispatch() {
        // By default every resume is dispatched. Subclasses may allow resuming inline.
        return true;
    }
}
