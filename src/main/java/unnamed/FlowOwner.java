/*
 * Single-method sink that receives each element drained from a channel.
 */
package unnamed;

/** Takes the elements collectFlow drains. */
public interface FlowOwner {
    void emit(Object element);
}
