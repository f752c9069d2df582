/*
 * Raw-typed source of an Iterator over elements of any type.
 */
package unnamed;

import java.util.Iterator;

/** Something iterable, possibly only once. */
public interface ItemSequence {
    Iterator iterator();
}
