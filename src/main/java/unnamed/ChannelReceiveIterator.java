/*
 * Implements hasNext for a receive iterator over a channel made of fixed-size cell segments. Each
 * attempt claims one cell by incrementing the channel's receive counter, finds the segment for
 * that cell, and asks the channel to take the cell's content. A taken value is kept in
 * receivedValue and gives true, and a closed channel gives false or throws its close cause. When a
 * cell has nothing yet, the call suspends, registers this object as that cell's waiter, and
 * finishes through the stored continuation, which onCancellation also forwards to.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ChannelReceiveIterator implements SegmentWaiter {
    /**
     * Continuation of a suspended hasNext. It is set just before this object is registered as a
     * waiter and cleared once a value or the closed state is delivered, and it is null when no
     * call is suspended.
     */
    public PendingContinuation continuation;
    public final BufferChannel channel;
    /**
     * Outcome of the last hasNext: EMPTY before any call, CLOSED once the channel was seen closed,
     * otherwise the element taken from a cell.
     */
    public Object receivedValue;

    public ChannelReceiveIterator(final BufferChannel channel) {
        this.channel = channel;
        this.receivedValue = ChannelConstants.EMPTY;
    }

    /**
     * Called for a cell where this object waits; it hands the segment and slot to the suspended
     * continuation and does nothing when no call is suspended.
     */
    @Override
    public final void onCancellation(final CellSegment cancellationSegment, final int indexInSegment) {
        final PendingContinuation continuation = this.continuation;
        if (continuation == null) {
            return;
        }
        continuation.onCancellation(cancellationSegment, indexInSegment);
    }

    /**
     * Returns Boolean.TRUE or Boolean.FALSE when it can finish at once, or what the continuation
     * reports after a suspension. Any Throwable, including a checked close cause, leaves unchanged
     * through sneakyThrow.
     */
    public final Object hasNext(final SuspendRunner suspendRunner) {
        try {
            final AtomicReferenceFieldUpdater receiveSegmentUpdater = BufferChannel.RECEIVE_SEGMENT;
            final BufferChannel channel = this.channel;
            // Segment hint for the lookup. It moves forward only after RETRY, so a failed lookup
            // tries again from the same hint.
            CellSegment receiveSegment = (CellSegment) receiveSegmentUpdater.get(channel);
            while (true) {
                // Checked before each new cell is claimed, so a closed channel ends the loop
                // instead of claiming more cells.
                if (channel.isClosedForReceive(VarHandles.LONG.getLongVolatile(channel, BufferChannel.RECEIVERS_COUNTER), true)) {
                    this.receivedValue = ChannelConstants.CLOSED;
                    final Throwable closeCause = channel.getCloseCause();
                    if (closeCause != null) {
                        throw closeCause;
                    }
                    return Boolean.FALSE;
                }
                final long getAndIncrement = BufferChannel.RECEIVE_COUNTER_UPDATER.getAndIncrement(channel);
                final long segmentSize = ChannelConstants.SEGMENT_SIZE;
                // The global cell number splits into a segment id and a slot: if SEGMENT_SIZE is
                // 32, number 70 gives segment 2, slot 6.
                final long physicalIndex = getAndIncrement / segmentSize;
                final int indexInSegment = (int) (getAndIncrement % segmentSize);
                CellSegment segment;
                if (receiveSegment.id != physicalIndex) {
                    // A null segment means this cell cannot be used, so the loop claims a fresh
                    // number.
                    segment = channel.findSegmentReceive(physicalIndex, receiveSegment);
                    if (segment == null) {
                        continue;
                    }
                }
                else {
                    segment = receiveSegment;
                }
                // The first attempt passes no waiter, so the channel can answer SUSPEND instead of
                // parking anything on the cell.
                final Object updateCellReceive = channel.updateCellReceive(segment, indexInSegment, getAndIncrement, null);
                final SegmentMarker cancelled = ChannelConstants.CANCELLED;
                if (updateCellReceive != cancelled) {
                    final SegmentMarker retry = ChannelConstants.RETRY;
                    if (updateCellReceive == retry) {
                        // RETRY means this cell gives nothing. The segment is marked cleaned only
                        // when senders have already passed this number, and then the next cell is
                        // tried.
                        if (getAndIncrement < channel.getSendersCounter()) {
                            segment.markCleaned();
                        }
                        receiveSegment = segment;
                        continue;
                    }
                    if (updateCellReceive == ChannelConstants.SUSPEND) {
                        // SUSPEND: the cancellable continuation is stored before the second
                        // attempt, because once this object is the cell's waiter, onCancellation
                        // must be able to reach it.
                        final PendingContinuation cancellable = CommonUtils.getCancellable(Interceptors.intercepted(suspendRunner));
                        suspended: {
                            try {
                                this.continuation = cancellable;
                                // Second attempt on the same cell, now with this object as the
                                // waiter.
                                final Object updateCellReceive2 = channel.updateCellReceive(segment, indexInSegment, getAndIncrement, this);
                                if (updateCellReceive2 == cancelled) {
                                    this.onCancellation(segment, indexInSegment);
                                }
                                else {
                                    Boolean hasNextResult;
                                    if (updateCellReceive2 == retry) {
                                        if (getAndIncrement < channel.getSendersCounter()) {
                                            segment.markCleaned();
                                        }
                                        // After RETRY the claim loop repeats as above, but every
                                        // cell is taken with this object as waiter, and the
                                        // outcome is delivered through the continuation instead of
                                        // being returned.
                                        CellSegment channelSegment2 = (CellSegment) BufferChannel.RECEIVE_SEGMENT.get(channel);
                                        while (true) {
                                            if (channel.isClosedForReceive(VarHandles.LONG.getLongVolatile(channel, BufferChannel.RECEIVERS_COUNTER), true)) {
                                                final PendingContinuation continuation = this.continuation;
                                                // Throws NullPointerException if the continuation is
                                                // already gone. It is cleared before resuming, so a
                                                // later onCancellation does nothing.
                                                continuation.getClass();
                                                this.continuation = null;
                                                this.receivedValue = ChannelConstants.CLOSED;
                                                final Throwable closeCause2 = channel.getCloseCause();
                                                if (closeCause2 == null) {
                                                    continuation.resumeWith(Boolean.FALSE);
                                                    break suspended;
                                                }
                                                // A close cause reaches the caller wrapped in
                                                // ClosedCause as the resume value; without one the
                                                // result is false.
                                                continuation.resumeWith(new ClosedCause(closeCause2));
                                                break suspended;
                                            }
                                            final long getAndIncrement2 = BufferChannel.RECEIVE_COUNTER_UPDATER.getAndIncrement(channel);
                                            final long segmentSize2 = ChannelConstants.SEGMENT_SIZE;
                                            final long physicalIndex2 = getAndIncrement2 / segmentSize2;
                                            final int indexInSegment2 = (int) (getAndIncrement2 % segmentSize2);
                                            CellSegment channelSegment3;
                                            if (channelSegment2.id != physicalIndex2) {
                                                channelSegment3 = channel.findSegmentReceive(physicalIndex2, channelSegment2);
                                                if (channelSegment3 == null) {
                                                    continue;
                                                }
                                            }
                                            else {
                                                channelSegment3 = channelSegment2;
                                            }
                                            final Object o = channel.updateCellReceive(channelSegment3, indexInSegment2, getAndIncrement2, this);
                                            if (o == ChannelConstants.CANCELLED) {
                                                this.onCancellation(channelSegment3, indexInSegment2);
                                                break suspended;
                                            }
                                            if (o == ChannelConstants.RETRY) {
                                                if (getAndIncrement2 < channel.getSendersCounter()) {
                                                    channelSegment3.markCleaned();
                                                }
                                                channelSegment2 = channelSegment3;
                                                continue;
                                            }
                                            // With a waiter registered, SUSPEND is not an accepted
                                            // answer, so it throws.
                                            if (o == ChannelConstants.SUSPEND) {
                                                throw new IllegalStateException("unexpected");
                                            }
                                            channelSegment3.markCleaned();
                                            this.receivedValue = o;
                                            this.continuation = null;
                                            hasNextResult = Boolean.TRUE;
                                            break;
                                        }
                                    }
                                    else {
                                        segment.markCleaned();
                                        this.receivedValue = updateCellReceive2;
                                        this.continuation = null;
                                        hasNextResult = Boolean.TRUE;
                                    }
                                    // A value was found before the call returned, so the
                                    // continuation is completed with true in its own resume mode.
                                    cancellable.completeResume(hasNextResult, cancellable.resumeMode, null);
                                }
                            }
                            catch (final Throwable t) {
                                // Any failure while suspending cancels the continuation before the
                                // throwable propagates.
                                cancellable.cancel();
                                throw t;
                            }
                        }
                        // Every suspended path ends here, cancellation included, and the caller
                        // gets what the continuation's getResult reports.
                        return cancellable.getResult();
                    }
                    segment.markCleaned();
                    this.receivedValue = updateCellReceive;
                    return Boolean.TRUE;
                }
                // Reached only when the first attempt, made without a waiter, answers CANCELLED;
                // this is reported and null is returned.
                Diagnostics.report("unreachable");
                return null;
            }
        }
        catch (final Throwable undeclared) {
            // sneakyThrow itself throws, so the value it returns is never used.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
