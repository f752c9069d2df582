/*
 * Maps long offsets to registered AtomicLongFieldUpdater objects, so a volatile long read goes
 * through the updater stored at that index.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/** Volatile reads of long fields by "offset": the number a field got when registered. */
public final class VarHandles {
    public static final VarHandles LONG = new VarHandles();
    private final List<AtomicLongFieldUpdater> fields = new CopyOnWriteArrayList<>();

    public synchronized long register(AtomicLongFieldUpdater field) {
        fields.add(field);
        // The index of the new entry is its offset; for example, the third field registered gets
        // offset 2.
        return fields.size() - 1;
    }

    @SuppressWarnings("unchecked")
    public long getLongVolatile(Object holder, long offset) {
        // The offset is narrowed to an int list index, so an offset that was never registered
        // makes the list lookup fail.
        return fields.get((int) offset).get(holder);
    }
}
