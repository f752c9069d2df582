/*
 * Continuation contract that pairs resuming with access to the continuation's context.
 */
package unnamed;

/** A continuation: takes a result (a value, or a ClosedCause for a failure) and goes on. */
public interface Resumable {
    void resumeWith(Object result);

    CoroutineElement getContext();
}
