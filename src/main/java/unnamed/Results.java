/*
 * Tells failed results, which are wrapped in ClosedCause, apart from plain values.
 */
package unnamed;

public final class Results {
    /** The exception of a failed result, or null for a value. */
    public static Throwable exceptionOf(Object result) {
        return result instanceof ClosedCause ? ((ClosedCause) result).exception : null;
    }
}
