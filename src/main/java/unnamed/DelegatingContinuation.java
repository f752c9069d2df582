/*
 * Continuation that hands its results on to a wrapped Completion, which it also exposes as its
 * caller frame. resumeWith passes the result through the interceptor and
 * SystemBarController.dispatchResume, while resumeWithDirect resumes the completion directly. Both
 * paths wrap a FailedState's exception in a ClosedCause before passing it on.
 */
package unnamed;

public class DelegatingContinuation extends BaseContinuation implements CallerFrame {
    public final Completion completion;

    public DelegatingContinuation(CoroutineElement context, Completion completion) {
        super(context, true);
        this.completion = completion;
    }

    @Override
    public final CallerFrame getCallerFrame() {
        Completion completion = this.completion;
        if (completion != null) {
            return completion;
        }
        return null;
    }

    // Resumes through the intercepted completion; a failed state is passed on as a failure result.
    @Override
    public final void resumeWith(Object obj) {
        Object closedCause;
        Resumable intercepted = Interceptors.intercepted(this.completion);
        if (obj instanceof FailedState) {
            Throwable e = ((FailedState) obj).exception;
            closedCause = new ClosedCause(e);
        } else {
            closedCause = obj;
        }
        SystemBarController.dispatchResume(intercepted, closedCause);
    }

    @Override
    public final void resumeWithDirect(Object obj) {
        Object closedCause;
        if (obj instanceof FailedState) {
            Throwable e = ((FailedState) obj).exception;
            closedCause = new ClosedCause(e);
        } else {
            closedCause = obj;
        }
        // No interception step here: the completion is called directly.
        this.completion.resumeWith(closedCause);
    }
}
