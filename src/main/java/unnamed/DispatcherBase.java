/*
 * A Closeable TaskDispatcher base whose static block forces TaskDispatcher.companion to load.
 */
package unnamed;

import java.io.Closeable;

public abstract class DispatcherBase extends TaskDispatcher implements Closeable {
	static {TaskDispatcher.companion.getClass();}
}
