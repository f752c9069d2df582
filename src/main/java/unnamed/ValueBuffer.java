/*
 * Holds two parallel arrays of the same length, one value and one handle per index, all starting
 * as null.
 */
package unnamed;

public final class ValueBuffer {
    public final Object[] values;
    public final SlotHandle[] handles;

    public ValueBuffer(int numValues, SlotFactory factory) {
        final Object[] objArr = new Object[numValues];
        this.values = objArr;
        final SlotHandle[] arr = new SlotHandle[objArr.length];
        this.handles = arr;
    }
}
