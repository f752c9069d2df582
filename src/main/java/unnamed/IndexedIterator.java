/*
 * Walks a MethodDispatcher's entries by position, reading each one through entryAt with a fixed
 * mode and deleting through removeAt. The size is read once, at construction, so entries should
 * change only through this iterator while it is in use.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator<Object> {
    public final MethodDispatcher owner;
    public int index;
    public final int mode;
    public int size;
    public boolean read;

    @Override
    public boolean hasNext() {
        return index < size;
    }

    public IndexedIterator(final MethodDispatcher owner, final int mode) {
        super();
        this.owner = owner;
        read = false;
        this.mode = mode;
        this.size = ((EntryStore) owner.entries).size;
    }

    @Override
    public Object next() {
        if (this.hasNext()) {
            Object value = owner.entryAt(index, mode);
            ++index;
            read = true;
            return value;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        if (read) {
            --index;
            --size;
            read = false;
            owner.removeAt(index);
        } else {
            throw new IllegalStateException();
        }
    }
}
