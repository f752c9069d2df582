package unnamed;

/** How a rethrown close cause gets its stack trace: 0 leaves it as it is. */
public final class StackTraceRecovery {
    public static int MODE = 0;
}
