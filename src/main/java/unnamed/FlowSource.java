/*
 * Lets a channel be drained element by element through a receive iterator.
 */
package unnamed;

/** A channel that collectFlow can drain. */
public interface FlowSource {
    ChannelReceiveIterator iterator();
}
