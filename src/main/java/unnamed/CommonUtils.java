/*
 * Static helpers for null-aware equality, wrapping a Resumable and rethrowing any throwable.
 */
package unnamed;

/** Small shared helpers. */
public final class CommonUtils {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static PendingContinuation getCancellable(Resumable delegate) {
        return new PendingContinuation(delegate);
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
