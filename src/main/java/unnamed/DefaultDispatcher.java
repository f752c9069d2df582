/*
 * Provides the process-wide default dispatcher, built once in a static block around a
 * TaskScheduler sized from SchedulerDefaults. dispatch ignores the context and submits each block
 * to that pool with the shared default task context. close always throws, so the singleton cannot
 * be shut down.
 */
package unnamed;

public final class DefaultDispatcher extends DispatcherBase {
	public static final DefaultDispatcher INSTANCE;
	static {
		int corePoolSize = SchedulerDefaults.corePoolSize;
		int maxPoolSize = SchedulerDefaults.maxPoolSize;
		long idleTimeout = SchedulerDefaults.idleTimeout;
		String schedulerName = SchedulerDefaults.schedulerName;
		DefaultDispatcher that = new DefaultDispatcher();
		// The pool is assigned after construction and before INSTANCE is published, so dispatch
		// sees it set.
		that.pool = new TaskScheduler(corePoolSize, maxPoolSize, idleTimeout, schedulerName);
		INSTANCE = that;
	}

	@Override
	public final void dispatch(CoroutineElement context, Runnable block) {
		pool.submit(block, SchedulerDefaults.taskContext);
	}
	
	@Override
	public final void close() {
		throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
	}
	
	@Override
	public final String toString() {
		return "Dispatchers.Default";
	}

	public TaskScheduler pool;
}
