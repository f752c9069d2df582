/*
 * Wraps a throwable so a resume result can carry a failure; BufferChannel.close sends one when a
 * cause is given.
 */
package unnamed;

/** An immutable failure result: what a Resumable receives instead of a value when work failed. */
public final class ClosedCause {
    public final Throwable exception;

    public ClosedCause(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
