/*
 * Per-context fan-out of window layout changes: accept converts each WindowLayoutInfo into a
 * LayoutInfo and passes it to every listener. accept and addListener share one ReentrantLock, so a
 * listener added while layouts arrive gets the latest value once before it joins the set.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives the extension's layout for one context, converts it and hands it to every callback.
 * The last value is kept so a callback added later gets it at once.
 */
public final class ContextLayoutConsumer {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * A LinkedHashSet keeps registration order and ignores a listener added twice.
     */
    public final Set listeners = new LinkedHashSet();
    public LayoutInfo lastValue;

    public ContextLayoutConsumer(Context context) {
        this.context = context;
    }

    public void accept(WindowLayoutInfo info) {
        lock.lock();
        try {
            lastValue = new LayoutInfo(info.getDisplayFeatures());
            // Listeners are called while the lock is held, so a slow listener delays both accept
            // and addListener.
            for (Object listener : listeners) {
                ((ValueConsumer) listener).accept(lastValue);
            }
        } finally {
            lock.unlock();
        }
    }

    public void addListener(DisplayFeaturesConsumer listener) {
        lock.lock();
        try {
            // A listener added before the first layout arrives waits for the next accept.
            if (lastValue != null) {
                listener.accept(lastValue);
            }
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
