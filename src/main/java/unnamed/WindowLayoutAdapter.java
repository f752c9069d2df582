/*
 * Shares one window layout subscription per Context among many DisplayFeaturesConsumer callbacks.
 * Three maps, all guarded by lock, track this: context to its ContextLayoutConsumer, callback to
 * its context, and consumer to the Subscription from ListenerAdapter. addListener creates the
 * consumer on a context's first callback and subscribes if the context is an Activity.
 * removeListener drops the callback and, once its consumer has no listeners left, removes the
 * consumer and unsubscribes. Any throwable inside either method is rethrown unchanged.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutAdapter implements LayoutBackend {
    public final ReentrantLock lock;
    public final LinkedHashMap consumerContexts;
    public final LinkedHashMap contextLayouts;
    public final WindowLayoutComponent component;
    public final ListenerAdapter adapter;
    /**
     * Only consumers for Activity contexts get an entry here, since other contexts never
     * subscribe.
     */
    public final LinkedHashMap registrations;

    public WindowLayoutAdapter(final WindowLayoutComponent component, final ListenerAdapter adapter) {
        super();
        this.component = component;
        this.adapter = adapter;
        this.lock = new ReentrantLock();
        this.contextLayouts = new LinkedHashMap<>();
        this.consumerContexts = new LinkedHashMap<>();
        this.registrations = new LinkedHashMap<>();
    }

    @Override
    public final void addListener(final Context context, final CallbackExecutor executor, final DisplayFeaturesConsumer callback) {
        try {
            lock.lock();
            try {
                ContextLayoutConsumer existing = (ContextLayoutConsumer) contextLayouts.get(context);
                // A later callback for the same context joins the existing consumer, and no new
                // subscription is made.
                if (existing != null) {
                    existing.addListener(callback);
                    consumerContexts.put(callback, context);
                    return;
                }
                ContextLayoutConsumer consumer = new ContextLayoutConsumer(context);
                contextLayouts.put(context, consumer);
                consumerContexts.put(callback, context);
                consumer.addListener(callback);
                if (context instanceof Activity) {
                    // The subscription is given a method reference to the consumer's
                    // accept(WindowLayoutInfo), which is where layout updates from the component
                    // arrive.
                    Subscription subscription = adapter.subscribe(component, ClassRefs.of(WindowLayoutInfo.class), (Activity) context,
                            new MethodReference(1, consumer, ContextLayoutConsumer.class, "accept",
                                    "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0));
                    registrations.put(consumer, subscription);
                } else {
                    // Without an activity there is nothing to subscribe to, so report an empty layout
                    consumer.accept(new WindowLayoutInfo(EmptyLists.INSTANCE));
                }
            } finally {
                lock.unlock();
            }
        } catch (Throwable t) {
            // sneakyThrow never returns normally, so the throw here only marks the end of the
            // method. Callers see the original throwable, checked or not, with no wrapper.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void removeListener(final DisplayFeaturesConsumer callback) {
        try {
            lock.lock();
            try {
                Context context = (Context) consumerContexts.get(callback);
                // An unknown or already removed callback is ignored.
                if (context == null) {
                    return;
                }
                ContextLayoutConsumer consumer = (ContextLayoutConsumer) contextLayouts.get(context);
                if (consumer == null) {
                    return;
                }
                Set listeners = consumer.listeners;
                ReentrantLock consumerLock = consumer.lock;
                consumerLock.lock();
                try {
                    // The listener set belongs to the consumer and is changed under the consumer's
                    // own lock, on top of this adapter's lock.
                    listeners.remove(callback);
                } finally {
                    consumerLock.unlock();
                }
                consumerContexts.remove(callback);
                if (listeners.isEmpty()) {
                    // The context entry is dropped first, so the next addListener for this context
                    // builds a fresh consumer and subscription.
                    contextLayouts.remove(context);
                    Subscription subscription = (Subscription) registrations.remove(consumer);
                    if (subscription != null) {
                        // Unsubscribes by invoking the stored method on the stored target with the
                        // stored listener. Non-Activity consumers have no registration, so nothing
                        // is invoked for them.
                        subscription.unsubscribeMethod.invoke(subscription.target, subscription.listener);
                    }
                }
            } finally {
                lock.unlock();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
