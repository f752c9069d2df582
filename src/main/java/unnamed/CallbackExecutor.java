package unnamed;

import java.util.concurrent.Executor;

/** The executor a layout callback is registered with. */
public interface CallbackExecutor extends Executor {
}
