/*
 * Immutable holder of the throwable that a failed final state carries.
 */
package unnamed;

/** A final state that ended with an exception. */
public final class FailedState {
    public final Throwable exception;

    public FailedState(Throwable exception) {
        this.exception = exception;
    }
}
