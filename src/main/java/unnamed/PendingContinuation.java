/*
 * Settles the race between a one-time resume and the suspending caller's own getResult. Both sides
 * take this object's lock, and whichever comes first decides the outcome: the value is either
 * stored for getResult or forwarded to the delegate through SystemBarController.dispatchResume.
 * Cancelling is just a resume with a CancellationException failure.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/**
 * One suspension of a caller (the delegate). A resume that comes before getResult is kept and
 * returned by it; after getResult gave SUSPENDED, the resume goes on to the delegate. Only the
 * first resume counts.
 */
public final class PendingContinuation implements SegmentWaiter, Resumable {
    /** What getResult returns when the caller has to wait for a resume. */
    public static final Object SUSPENDED = new SegmentMarker("SUSPENDED");

    public final Resumable delegate;
    public int resumeMode = 1;
    /**
     * Set by the first resumeWith, after which every later resume is ignored.
     */
    private boolean resumed;
    /**
     * Set when getResult returns SUSPENDED. From then on, a value must go to the delegate.
     */
    private boolean suspended;
    private Object result;

    public PendingContinuation(Resumable delegate) {
        this.delegate = delegate;
    }

    @Override
    public CoroutineElement getContext() {
        return delegate.getContext();
    }

    /** Nothing to undo here: the channel itself resumes a parked waiter, by an element or on close. */
    @Override
    public void onCancellation(CellSegment segment, int index) {
    }

    @Override
    public void resumeWith(Object value) {
        synchronized (this) {
            if (resumed) {
                return;
            }
            resumed = true;
            // getResult has not run yet and will pick the value up itself. Forwarding it now as
            // well would deliver it twice.
            if (!suspended) {
                result = value;
                return;
            }
        }
        // Runs outside the lock, so the delegate's code never runs while this object is locked.
        SystemBarController.dispatchResume(delegate, value);
    }

    public void completeResume(Object value, int mode, Object onCancel) {
        resumeWith(value);
    }

    public void cancel() {
        // Follows the same first-resume-wins rule, so it has no effect once a value has arrived.
        resumeWith(new ClosedCause(new CancellationException()));
    }

    /** The kept result (a ClosedCause is thrown as its exception), or SUSPENDED. */
    public Object getResult() {
        synchronized (this) {
            if (!resumed) {
                suspended = true;
                return SUSPENDED;
            }
        }
        // Safe to read outside the lock: resumed is already true, and result is never written
        // again after that.
        if (result instanceof ClosedCause) {
            // The stored failure is rethrown as is, whether or not it is a checked exception.
            throw CommonUtils.sneakyThrow(((ClosedCause) result).exception);
        }
        return result;
    }
}
