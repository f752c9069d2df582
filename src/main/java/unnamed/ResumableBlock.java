/*
 * Base for one step of a resumable computation. Subclasses implement invokeSuspend, and each
 * resume runs it again until it finishes. The final value, or a caught failure, is then handed to
 * completion.
 */
package unnamed;

/**
 * A suspendable block: each resume runs invokeSuspend; a result other than SUSPENDED (or a thrown
 * exception, as a ClosedCause) goes to the completion.
 */
public abstract class ResumableBlock implements Resumable {
    public final Resumable completion;

    public ResumableBlock(Resumable completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineElement getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            // SUSPENDED means a later resume will call back into this block, so completion must
            // not hear anything yet.
            if (outcome == PendingContinuation.SUSPENDED) {
                return;
            }
        } catch (Throwable t) {
            // Any Throwable, Errors included, goes to completion as a failure instead of
            // propagating to whoever resumed this block.
            outcome = new ClosedCause(t);
        }
        completion.resumeWith(outcome);
    }
}
