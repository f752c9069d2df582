/*
 * Holds everything needed to unregister a listener later by reflection.
 */
package unnamed;

import java.lang.reflect.Method;

/** A registered listener and the method (called on target with the listener) that removes it. */
public final class Subscription {
    /**
     * Invoked as unsubscribeMethod.invoke(target, listener). The listener must be the same
     * instance that was registered.
     */
    public final Method unsubscribeMethod;
    public final Object target;
    public final Object listener;

    public Subscription(Method unsubscribeMethod, Object target, Object listener) {
        this.unsubscribeMethod = unsubscribeMethod;
        this.target = target;
        this.listener = listener;
    }
}
