/*
 * Immutable holder that ties one collection to the receive iterator it reads.
 */
package unnamed;

/** Where a collectFlow stands in its channel: the receive iterator it drains. */
public final class ChannelCursor {
    public final ChannelReceiveIterator iterator;

    public ChannelCursor(ChannelReceiveIterator iterator) {
        this.iterator = iterator;
    }
}
