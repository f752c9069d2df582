/*
 * Sentinel values compared by identity.
 */
package unnamed;

/** A named marker value of the channel; equal to nothing but itself. */
public final class SegmentMarker {
    public final String name;

    public SegmentMarker(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the name so that sentinels read clearly in logs.
        return name;
    }
}
