/*
 * Callable wrapper that calls a named one-argument method on a bound receiver by reflection. The
 * method is looked up by name on owner on every call. An exception thrown by the target is
 * rethrown unchanged, and the method's return value is always discarded.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A bound reference to receiver's one-argument method name on owner, called by reflection. */
public class MethodReference extends AbstractLambda implements UnaryFunction {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;

    public MethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity);
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public Object invoke(Object value) {
        // getMethods lists only public methods, inherited ones included. The first one with a
        // matching name and one parameter wins, so the order reflection returns decides between
        // overloads.
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                try {
                    m.invoke(receiver, value);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so that callers see the target's own
                    // exception, checked ones included.
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // The invoked method's return value is dropped, so invoke always yields null.
                return null;
            }
        }
        // signature is used only in this message.
        throw new IllegalStateException("No method " + signature + " on " + owner.getName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
