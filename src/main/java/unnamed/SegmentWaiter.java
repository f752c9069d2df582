/*
 * Notified when the waiter at index in segment is cancelled.
 */
package unnamed;

/** Something parked in a channel cell. */
public interface SegmentWaiter {
    void onCancellation(CellSegment segment, int index);
}
