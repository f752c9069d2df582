/*
 * Lazy factory that builds an UpdateInstaller for the stored context.
 */
package unnamed;

import android.content.Context;

import java.util.function.Supplier;

/**
 * Makes the activity's UpdateInstaller.
 */
public final class InstallerInitializer implements Supplier<Object> {
    public final Context context;

    public InstallerInitializer(Context context) {
        this.context = context;
    }

    @Override
    public Object get() {
        // Each call makes a new instance, so a caller that wants one shared installer must cache
        // the result.
        return new UpdateInstaller(context);
    }
}
