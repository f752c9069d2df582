/*
 * Unbounded channel in which each send and each receive takes an index from its counter, and the
 * two meet at the cell that index maps to. Sends run under the channel's monitor; the receiving
 * side gets the receivers counter through RECEIVE_COUNTER_UPDATER and RECEIVERS_COUNTER, and reads
 * cells with updateCellReceive, parking an iterator in an empty cell. A sender that finds a parked
 * iterator hands the element over and resumes it with TRUE, and close resumes parked iterators
 * with FALSE or a ClosedCause. Segments form a linked list that grows on demand.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An unlimited channel. Sender and receiver number k both use cell k % SEGMENT_SIZE of segment
 * k / SEGMENT_SIZE: the element, or a waiting ChannelReceiveIterator, meets there.
 */
public final class BufferChannel implements FlowSource {
    /**
     * Lets findSegmentReceive move receiveSegment forward by compare-and-set.
     */
    public static final AtomicReferenceFieldUpdater RECEIVE_SEGMENT =
            AtomicReferenceFieldUpdater.newUpdater(BufferChannel.class, CellSegment.class, "receiveSegment");
    public static final AtomicLongFieldUpdater<BufferChannel> RECEIVE_COUNTER_UPDATER =
            AtomicLongFieldUpdater.newUpdater(BufferChannel.class, "receivers");
    /** The receivers counter again, as an offset for VarHandles.LONG. */
    public static final long RECEIVERS_COUNTER = VarHandles.LONG.register(RECEIVE_COUNTER_UPDATER);

    /**
     * Number of elements sent so far, which is also the next send index; trySend advances it under
     * the monitor.
     */
    public volatile long senders;
    /**
     * Receive indexes handed out so far; close compares it with senders to find cells that will
     * never get an element.
     */
    public volatile long receivers;
    public volatile CellSegment receiveSegment;
    /**
     * The last segment a send used; it is touched only under the monitor, so it is not volatile.
     */
    private CellSegment sendSegment;
    private volatile boolean closed;
    private volatile Throwable closeCause;

    public BufferChannel() {
        // Both ends start on segment 0, which has no predecessor.
        receiveSegment = sendSegment = new CellSegment(0, null);
    }

    @Override
    public ChannelReceiveIterator iterator() {
        return new ChannelReceiveIterator(this);
    }

    public long getSendersCounter() {
        return senders;
    }

    public Throwable getCloseCause() {
        return closeCause;
    }

    public boolean isClosedForReceive(long receivers, boolean checkSenders) {
        return closed && receivers >= senders;
    }

    /** Adds element; false once closed. Hands it straight to an iterator parked in its cell. */
    public boolean trySend(Object element) {
        ChannelReceiveIterator waiter;
        synchronized (this) {
            if (closed) {
                return false;
            }
            // Claims the next send index; e.g. index 70 lands in segment 2, cell 6, since
            // SEGMENT_SIZE is 32.
            long index = senders;
            senders = index + 1;
            CellSegment segment = sendSegment = findSegment(index / ChannelConstants.SEGMENT_SIZE, sendSegment);
            int i = (int) (index % ChannelConstants.SEGMENT_SIZE);
            // An empty cell simply keeps the element for a receiver that arrives later.
            if (segment.cells.compareAndSet(i, null, element)) {
                return true;
            }
            // Otherwise a receiver parked its iterator there first; the cell becomes EMPTY and
            // counts as done toward releasing the segment's predecessor.
            waiter = (ChannelReceiveIterator) segment.cells.getAndSet(i, ChannelConstants.EMPTY);
            segment.markCleaned();
        }
        // The hand-off runs outside the monitor, so the resumed receiver's code never runs while
        // holding the channel lock.
        waiter.receivedValue = element;
        PendingContinuation continuation = waiter.continuation;
        // Cleared before resuming, so the iterator no longer refers to a continuation that has
        // been used.
        waiter.continuation = null;
        continuation.resumeWith(Boolean.TRUE);
        return true;
    }

    /** Closes once: later receives end with FALSE, or with cause when there is one. */
    public boolean close(Throwable cause) {
        long from;
        CellSegment segment;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closeCause = cause;
            closed = true;
            // Snapshot taken under the monitor: once closed is set, no send can claim a later
            // index.
            from = senders;
            segment = sendSegment;
        }
        // Cells between the senders and the receivers that claimed past them get no element.
        for (long index = from; index < receivers; index++) {
            segment = findSegment(index / ChannelConstants.SEGMENT_SIZE, segment);
            int i = (int) (index % ChannelConstants.SEGMENT_SIZE);
            // Each such cell becomes CLOSED, so a receiver that reaches it later gets RETRY; an
            // iterator already parked there is resumed now.
            Object cell = segment.cells.getAndSet(i, ChannelConstants.CLOSED);
            if (cell instanceof ChannelReceiveIterator) {
                ChannelReceiveIterator waiter = (ChannelReceiveIterator) cell;
                PendingContinuation continuation = waiter.continuation;
                waiter.continuation = null;
                waiter.receivedValue = ChannelConstants.CLOSED;
                // FALSE marks a normal end; a cause arrives wrapped in ClosedCause.
                continuation.resumeWith(cause == null ? Boolean.FALSE : new ClosedCause(cause));
            }
        }
        return true;
    }

    /** The segment with id, walking from; moves RECEIVE_SEGMENT up to it. */
    public CellSegment findSegmentReceive(long id, CellSegment from) {
        CellSegment segment = findSegment(id, from);
        CellSegment current;
        // The compare-and-set is retried only while receiveSegment is still behind the found
        // segment, so the pointer only moves forward.
        while (segment != null && (current = receiveSegment).id < segment.id
                && !RECEIVE_SEGMENT.compareAndSet(this, current, segment)) {
        }
        return segment;
    }

    /** Null when the segment lies before from and was already dropped. */
    private static CellSegment findSegment(long id, CellSegment from) {
        CellSegment segment = from;
        // Walks back through prev links, then forward, creating segments as needed; e.g. id 3 from
        // segment 1 visits segment 2, then segment 3.
        while (segment != null && segment.id > id) {
            segment = segment.prev;
        }
        while (segment != null && segment.id < id) {
            segment = segment.nextSegment();
        }
        return segment;
    }

    /**
     * Takes the element of a cell. An empty cell gives SUSPEND without a waiter; with one, the
     * waiter is parked there and CANCELLED comes back. A cell no element will fill gives RETRY.
     */
    public Object updateCellReceive(CellSegment segment, int index, long globalIndex, Object waiter) {
        while (true) {
            Object cell = segment.cells.get(index);
            if (cell == null) {
                // On a closed channel an unfilled cell is sealed as CLOSED, and the next pass
                // through the loop returns RETRY.
                if (closed) {
                    segment.cells.compareAndSet(index, null, ChannelConstants.CLOSED);
                } else if (waiter == null) {
                    return ChannelConstants.SUSPEND;
                } else if (segment.cells.compareAndSet(index, null, waiter)) {
                    return ChannelConstants.CANCELLED;
                }
            } else if (cell == ChannelConstants.CLOSED) {
                return ChannelConstants.RETRY;
            } else {
                // The taken element is replaced by EMPTY, so the cell no longer refers to it.
                segment.cells.set(index, ChannelConstants.EMPTY);
                return cell;
            }
        }
    }
}
