/*
 * Singleton list of size zero built on AbstractList; get always throws, and AbstractList's
 * mutators throw UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractList;

/** The shared immutable empty list. */
@SuppressWarnings("rawtypes")
public final class EmptyLists extends AbstractList {
    public static final EmptyLists INSTANCE = new EmptyLists();

    private EmptyLists() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list has no element at " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
