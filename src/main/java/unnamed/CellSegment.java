/*
 * Fixed block of atomic cells, linked both ways into a BufferChannel's segment list; next is
 * created lazily under the segment's lock, and prev is dropped once every cell is done.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** SEGMENT_SIZE cells of a BufferChannel, for global indexes id * SEGMENT_SIZE and up. */
public final class CellSegment {
    public final long id;
    /**
     * Each cell starts null, meaning no element or waiter has arrived yet.
     */
    public final AtomicReferenceArray<Object> cells = new AtomicReferenceArray<>(ChannelConstants.SEGMENT_SIZE);
    public volatile CellSegment next;
    public volatile CellSegment prev;
    private final AtomicInteger cleaned = new AtomicInteger();

    public CellSegment(long id, CellSegment prev) {
        this.id = id;
        this.prev = prev;
    }

    /** Counts a cell done with; once all are, the segment lets go of (drops) its predecessor. */
    public void markCleaned() {
        // Only the call that reaches exactly SEGMENT_SIZE clears prev; with 32 cells, the 32nd
        // markCleaned does it.
        if (cleaned.incrementAndGet() == ChannelConstants.SEGMENT_SIZE) {
            prev = null;
        }
    }

    /** The segment after this one, made when missing. */
    synchronized CellSegment nextSegment() {
        // Synchronised so that two threads racing past the end get the same new segment.
        if (next == null) {
            next = new CellSegment(id + 1, this);
        }
        return next;
    }
}
