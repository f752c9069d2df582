/*
 * One keyed context entry that also acts as a context holding just itself.
 */
package unnamed;

/** One element of a context, itself a context holding just that element. */
public interface TaskContextElement extends CoroutineElement {
    TaskContextKey getKey();
}
