/*
 * Source of display-feature updates: a caller subscribes per context and later unsubscribes by
 * passing the same callback.
 */
package unnamed;

import android.content.Context;

/** Reports window layout changes of a context to its callbacks. */
public interface LayoutBackend {
    void addListener(Context context, CallbackExecutor executor, DisplayFeaturesConsumer callback);

    void removeListener(DisplayFeaturesConsumer callback);
}
