/*
 * Wraps a sequence so that it can be iterated once. iterator() atomically swaps the stored
 * sequence for null, so a single call, even across threads, gets its iterator. Later calls report
 * a diagnostic and return null.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements ItemSequence {
    public final AtomicReference sequenceRef;

    public OnceSequence(final SourceSequence sequence) {
        super();
        this.sequenceRef = new AtomicReference<>(sequence);
    }

    @Override
    public final Iterator iterator() {
        final ItemSequence andSet = (ItemSequence) this.sequenceRef.getAndSet(null);
        if (andSet != null) {
            return andSet.iterator();
        }
        Diagnostics.report("This sequence can be consumed only once.");
        return null;
    }
}
