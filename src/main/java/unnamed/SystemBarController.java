/*
 * Base class for status bar styling, with a default that does nothing. It also hosts the static
 * hooks that the task runtime uses to report failures and to resume continuations through their
 * dispatcher.
 */
package unnamed;

import android.util.Log;

/** Status bar styling (overridden per window), plus the task runtime's resume and failure hooks. */
public abstract class SystemBarController {
    public SystemBarController() {
    }

    /**
     * Does nothing here. Subclasses apply the style.
     */
    public void setLightStatusBars(boolean light) {
    }

    /** Reports a task's failure (a warning line, tag "Zallator") and returns normally. */
    public static void handleException(CoroutineElement context, Throwable exception) {
        // The context's toString goes into the message. The exception is logged with its stack
        // trace and is not rethrown.
        Log.w("Zallator", "Task failed in " + context, exception);
    }

    /** Resumes through the wrapper's dispatcher when it needs dispatch, else inline. */
    public static void dispatchResume(Resumable continuation, Object result) {
        if (continuation instanceof Interceptors.Dispatched) {
            Interceptors.Dispatched wrapper = (Interceptors.Dispatched) continuation;
            // When needsDispatch is false, the delegate resumes on the calling thread instead.
            if (wrapper.dispatcher.needsDispatch()) {
                // The block captures the wrapper and the result, so the delegate resumes later on
                // the dispatcher's thread.
                wrapper.dispatcher.dispatch(wrapper.getContext(), () -> wrapper.delegate.resumeWith(result));
                return;
            }
            // Unwrapping first means Dispatched.resumeWith is never called, since that would lead
            // straight back here forever.
            continuation = wrapper.delegate;
        }
        continuation.resumeWith(result);
    }
}
