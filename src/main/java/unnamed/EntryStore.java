/*
 * Two parallel growable arrays; put appends without looking for an existing key, so duplicate keys
 * are kept.
 */
package unnamed;

import java.util.Arrays;

/**
 * Keys and values side by side, in insertion order.
 */
public final class EntryStore {
    public int size;
    public Object[] keys = new Object[8];
    public Object[] values = new Object[8];

    public void put(Object key, Object value) {
        // Both arrays double together, from 8 to 16 to 32.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = value;
        size++;
    }
}
