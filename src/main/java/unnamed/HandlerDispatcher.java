/*
 * Task dispatcher that runs blocks by posting them to an Android Handler's message queue, so they
 * run on that handler's looper thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Dispatches by posting to a Handler; with invokeImmediately, runs inline on its own looper. */
public final class HandlerDispatcher extends TaskDispatcher {
    public final Handler handler;
    public final boolean invokeImmediately;

    public HandlerDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }

    @Override
    public void dispatch(CoroutineElement context, Runnable block) {
        handler.post(block);
    }

    @Override
    public boolean needsDispatch() {
        // Skips dispatch only when invokeImmediately is set and the caller already runs on the
        // handler's looper. In every other case the resume goes through post.
        return !invokeImmediately || Looper.myLooper() != handler.getLooper();
    }
}
