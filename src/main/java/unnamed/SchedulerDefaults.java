/*
 * Constants that size the shared worker pool and mark non-blocking work.
 */
package unnamed;

/** Settings of the DefaultDispatcher pool. */
public final class SchedulerDefaults {
    /**
     * At least 2, even on one core. On 8 cores it is 8.
     */
    public static final int corePoolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * 128, unless there are more than 128 cores, so it is never below corePoolSize.
     */
    public static final int maxPoolSize = Math.max(corePoolSize, 128);
    /** Seconds an idle worker waits before it exits. */
    public static final long idleTimeout = 60L;
    public static final String schedulerName = "DefaultDispatcher";
    /** Marks a block as non-blocking (CPU) work. */
    public static final Object taskContext = new SegmentMarker("NonBlocking");
}
