/*
 * Wraps a removed queue node, and toString renders it as Removed[node] using the node's own text.
 */
package unnamed;

public final class RemovedItem {
    public final QueueNode item;

    public RemovedItem(QueueNode node) {
        this.item = node;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder().append("Removed[");
        sb = sb.append(this.item);
        sb = sb.append(']');
        return sb.toString();
    }
}
