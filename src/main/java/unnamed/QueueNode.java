/*
 * Queue entry holding one value.
 */
package unnamed;

/** An item of a queue. */
public class QueueNode {
    public final Object value;

    public QueueNode(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints "null" for a null value instead of throwing.
        return String.valueOf(value);
    }
}
