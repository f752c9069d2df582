/*
 * Runs one task and then keeps taking tasks from the shared CoroutineState on the same thread, so
 * a batch needs no dispatch per task. A throwing task goes to handleException and does not end the
 * loop. Only when the dispatcher wants a turn does the loop hand itself back.
 */
package unnamed;

public final class TaskLoop implements Runnable {
    public final CoroutineState coroutineState;
    public Runnable task;

    public TaskLoop(CoroutineState coroutineState, Runnable runnable) {
        this.coroutineState = coroutineState;
        this.task = runnable;
    }

    @Override
    public final void run() {
        final CoroutineState coroutineState = this.coroutineState;
        TaskDispatcher dispatcher = coroutineState.dispatcher;
        int i = 0;
        do {
            try {
                this.task.run();
            } catch (Throwable throwable) {
                SystemBarController.handleException(EmptyTaskContext.INSTANCE, throwable);
            }
            final Runnable next = coroutineState.nextTask();
            if (next == null) {
                return;
            }
            this.task = next;
            // After 16 tasks in a row, hand the loop back if the dispatcher asks for it.
        } while (++i < 16 || !dispatcher.needsDispatch());
        // task already holds the next runnable, so the re-dispatched loop resumes with it and
        // nothing is skipped.
        dispatcher.dispatch(coroutineState, this);
    }
}
