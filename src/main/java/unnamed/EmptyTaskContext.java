/*
 * Identity element for contexts: lookups find nothing, removing a key changes nothing, a fold
 * returns its initial value, and plus returns the other context unchanged.
 */
package unnamed;

/** The context with no elements. */
public final class EmptyTaskContext implements CoroutineElement {
    public static final EmptyTaskContext INSTANCE = new EmptyTaskContext();

    private EmptyTaskContext() {
    }

    @Override
    public TaskContextElement get(TaskContextKey key) {
        return null;
    }

    @Override
    public CoroutineElement minusKey(TaskContextKey key) {
        return this;
    }

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public CoroutineElement plus(CoroutineElement context) {
        return context;
    }
}
