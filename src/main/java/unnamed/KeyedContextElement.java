/*
 * A context element named by one key that acts as a context holding only itself. get returns it
 * for an equal key and null otherwise, minusKey gives the empty context for its own key, fold
 * applies the operation once to this element, and plus delegates to TaskContexts.
 */
package unnamed;

public abstract class KeyedContextElement implements TaskContextElement {
    public final TaskContextKey key;

    public KeyedContextElement(final TaskContextKey key) {
        super();
        this.key = key;
    }

    @Override
    public final Object fold(Object initial, final BinaryFunction operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public TaskContextElement get(final TaskContextKey key) {
        if (CommonUtils.areEqual(getKey(), key)) {
            return this;
        }
        return null;
    }

    @Override
    public final TaskContextKey getKey() {
        return this.key;
    }

    @Override
    public CoroutineElement minusKey(final TaskContextKey key) {
        return CommonUtils.areEqual(getKey(), key) ? EmptyTaskContext.INSTANCE : this;
    }

    @Override
    public final CoroutineElement plus(final CoroutineElement context) {
        return TaskContexts.plus(this, context);
    }
}
