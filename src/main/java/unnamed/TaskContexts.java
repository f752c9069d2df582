/*
 * Builds a combined context as a left-leaning chain of Combined nodes, each adding one element to
 * the context on its left. plus folds the right context's elements onto the left one. Before
 * adding each element, it removes any element with the same key, so each key appears once and the
 * newest one wins.
 */
package unnamed;

/** Joins contexts: the right side's elements replace the left side's elements of the same key. */
public final class TaskContexts {
    public static CoroutineElement plus(CoroutineElement left, CoroutineElement right) {
        // Adding an empty context returns left itself, so no new node is made.
        if (right == EmptyTaskContext.INSTANCE) {
            return left;
        }
        return (CoroutineElement) right.fold(left, (acc, element) -> {
            TaskContextElement e = (TaskContextElement) element;
            CoroutineElement rest = ((CoroutineElement) acc).minusKey(e.getKey());
            // Example: with left {A1, B} and right {A2}, minusKey(A) gives B, then Combined(B,
            // A2). A2 replaces A1 and moves to the end.
            return rest == EmptyTaskContext.INSTANCE ? e : new Combined(rest, e);
        });
    }

    /** A context of several elements: the ones in left plus one element. */
    static final class Combined implements CoroutineElement {
        final CoroutineElement left;
        final TaskContextElement element;

        Combined(CoroutineElement left, TaskContextElement element) {
            this.left = left;
            this.element = element;
        }

        @Override
        public TaskContextElement get(TaskContextKey key) {
            // The newest element is checked first, then the search walks left.
            TaskContextElement found = element.get(key);
            return found != null ? found : left.get(key);
        }

        @Override
        public CoroutineElement minusKey(TaskContextKey key) {
            if (element.get(key) != null) {
                // Each key appears only once, so dropping this one element is enough.
                return left;
            }
            CoroutineElement rest = left.minusKey(key);
            // Returns this when nothing was removed, so the chain stays shared. If the rest became
            // empty, only this element remains.
            return rest == left ? this : rest == EmptyTaskContext.INSTANCE ? element : new Combined(rest, element);
        }

        @Override
        public Object fold(Object initial, BinaryFunction operation) {
            // Folds from left to right, oldest element first.
            return operation.invoke(left.fold(initial, operation), element);
        }

        @Override
        public CoroutineElement plus(CoroutineElement context) {
            return TaskContexts.plus(this, context);
        }
    }
}
