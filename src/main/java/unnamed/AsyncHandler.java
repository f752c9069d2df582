/*
 * Builds a main-looper Handler whose messages are asynchronous where the platform allows, and
 * publishes a HandlerDispatcher around it when the class loads. On API 28 and later it calls
 * Handler.createAsync through reflection. Below that it tries the three-argument Handler
 * constructor, and falls back to a plain Handler when that constructor is absent.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class AsyncHandler {

    private static volatile Choreographer choreographer;
    /** The main-looper dispatcher, or null when it could not be built. */
    public static HandlerDispatcher dispatcher;

    static {
        Object result;
        try {
            result = new HandlerDispatcher(createAsyncHandler(Looper.getMainLooper()), false);
        } catch (Throwable e) {
            result = new ClosedCause(e);
        }
        // A failure during setup is caught as a ClosedCause and dropped, so dispatcher stays null
        // instead of class initialization failing.
        if (!(result instanceof ClosedCause)) {
            dispatcher = (HandlerDispatcher) result;
        }
    }

    public static final Handler createAsyncHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                return (Handler) Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
            }
            try {
                Constructor<? extends Handler> declaredConstructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
                // The third argument, true, asks for asynchronous messages.
                return declaredConstructor.newInstance(looper, null, true);
            } catch (NoSuchMethodException e) {
                return new Handler(looper);
            }
        } catch (Throwable throwable) {
            // Reflection errors such as InvocationTargetException are rethrown unchanged and
            // unchecked, so callers see the original throwable.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
