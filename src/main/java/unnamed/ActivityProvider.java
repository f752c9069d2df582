/*
 * Lazy holder: the first getValue runs the supplier under the object's lock, and later calls
 * return the kept result.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * A value made on first use by its initializer, then kept.
 */
public final class ActivityProvider {
    private Supplier<Object> initializer;
    private Object value;

    public ActivityProvider(Supplier<Object> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        // The initializer is cleared after use, so even a null result is kept and never
        // recomputed.
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
