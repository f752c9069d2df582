/*
 * Bridges a UnaryFunction to WindowLayoutComponent's Consumer-based listener API. Both add and
 * remove are called by reflection. The returned Subscription holds the remove method, the target
 * and the exact listener instance, which is everything later removal needs.
 */
package unnamed;

import android.app.Activity;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/** Registers a function as a layout listener on a WindowLayoutComponent, by reflection. */
public final class ListenerAdapter {

    public Subscription subscribe(Object target, Class<?> valueClass, Activity activity, UnaryFunction consumer)
            throws ReflectiveOperationException {
        // A lambda keeps identity equals/hashCode, so removal finds the same listener.
        Consumer<Object> listener = v -> consumer.invoke(valueClass.cast(v));
        // The methods are looked up on the WindowLayoutComponent interface, not on the target's
        // runtime class.
        Class<?> type = WindowLayoutComponent.class;
        // The listener casts each value to valueClass, so a value of another type fails with
        // ClassCastException inside the callback.
        type.getMethod("addWindowLayoutInfoListener", Activity.class, Consumer.class).invoke(target, activity, listener);
        Method remove = type.getMethod("removeWindowLayoutInfoListener", Consumer.class);
        // Removal later calls remove on target with this same listener instance.
        return new Subscription(remove, target, listener);
    }
}
