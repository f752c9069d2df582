/*
 * Marker objects, compared by identity, and the segment size that BufferChannel uses for cells and
 * receive results.
 */
package unnamed;

/** Markers and sizes of BufferChannel. */
public final class ChannelConstants {
    /** Nothing received yet (an iterator's start value; also a cell whose element was taken). */
    public static final Object EMPTY = new SegmentMarker("EMPTY");
    /** The channel is closed (an iterator's value after close; also a cell no element will fill). */
    public static final Object CLOSED = new SegmentMarker("CLOSED");
    /** The cell is empty and no waiter was given. */
    public static final Object SUSPEND = new SegmentMarker("SUSPEND");
    /** The cell can't be used; claim another index. */
    public static final SegmentMarker RETRY = new SegmentMarker("RETRY");
    /** The waiter was parked in the cell. */
    public static final SegmentMarker CANCELLED = new SegmentMarker("CANCELLED");
    /**
     * Cells per CellSegment; index k goes to segment k / 32, cell k % 32, so index 33 is segment
     * 1, cell 1.
     */
    public static final int SEGMENT_SIZE = 32;
}
