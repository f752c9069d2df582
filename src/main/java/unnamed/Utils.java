/*
 * Runs channel collection as a resumable state machine and applies matrix transforms to bitmaps.
 * collectFlow keeps its loop state in a SuspendRunner, so a wait on the channel can return
 * SUSPENDED and later carry on from the same point. applyTransform is a standalone bitmap helper.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Channel draining and bitmap helpers. */
public final class Utils {
    /**
     * Hands every element of the channel source (a FlowSource) to owner (a FlowOwner) until it is
     * closed. When the channel has to be waited for, the state goes into a SuspendRunner and
     * SUSPENDED is returned; the runner's resume re-enters here (sign bit in its label) and goes
     * on. Returns null once the channel is closed; a close cause is thrown.
     */
    public static Object collectFlow(Object owner, Object source, boolean consume, Resumable completion) {
        SuspendRunner runner;
        Object hasNext = null;
        // A runner whose label has the sign bit set was armed by a resume, so this call continues
        // a suspended collection instead of starting one. Any other completion, including a
        // SuspendRunner without that bit, starts fresh inside a new runner.
        if (completion instanceof SuspendRunner && (((SuspendRunner) completion).label & Integer.MIN_VALUE) != 0) {
            runner = (SuspendRunner) completion;
            // Label 1 is the only suspension point, so a re-entry with any other label is
            // rejected; for example, label 2 plus the sign bit throws.
            if (runner.label != (Integer.MIN_VALUE | 1)) {
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            // Dropping the sign bit marks the runner as running again; its result holds the
            // channel's answer to the hasNext that suspended.
            runner.label = 1;
            hasNext = runner.result;
            // A close cause delivered while suspended is rethrown here rather than emitted.
            if (hasNext instanceof ClosedCause) {
                throw CommonUtils.sneakyThrow(((ClosedCause) hasNext).exception);
            }
        } else {
            runner = new SuspendRunner(completion);
            runner.owner = (FlowOwner) owner;
            runner.flow = (FlowSource) source;
            runner.started = consume;
            // The cursor is created once per collection and kept on the runner, so a resume
            // continues with the same channel iterator.
            runner.collector = new ChannelCursor(runner.flow.iterator());
            runner.label = 1;
        }
        ChannelReceiveIterator iterator = runner.collector.iterator;
        while (true) {
            // A null hasNext means no answer is pending, so the iterator is asked; on re-entry the
            // answer came from the runner's result and the ask is skipped once.
            if (hasNext == null) {
                hasNext = iterator.hasNext(runner);
                if (hasNext == PendingContinuation.SUSPENDED) {
                    return hasNext;
                }
            }
            // Anything but TRUE ends the collection with a null result.
            if (hasNext != Boolean.TRUE) {
                return null;
            }
            runner.owner.emit(iterator.receivedValue);
            // Resetting forces the next pass to ask the iterator again.
            hasNext = null;
        }
    }

    /** The bitmap transformed by matrix; a null matrix leaves it as it is. */
    public static Bitmap applyTransform(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null || matrix == null) {
            return bitmap;
        }
        // The full width and height keep the whole source, and the final true asks for filtering
        // when the matrix scales or rotates.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
