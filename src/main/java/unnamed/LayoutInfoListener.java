/*
 * Receives each new window layout snapshot.
 */
package unnamed;

public interface LayoutInfoListener {
    void onLayoutInfo(LayoutInfo info);
}
