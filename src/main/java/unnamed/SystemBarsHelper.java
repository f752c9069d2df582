package unnamed;

import android.view.WindowInsetsController;

/**
 * Each call passes one flag as the mask, so only that appearance bit changes and the others keep
 * their state.
 */
public abstract class SystemBarsHelper {

    public static void clearLightNavigationBars(final WindowInsetsController w) {
        w.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightStatusBars(final WindowInsetsController w) {
        w.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBars(final WindowInsetsController w) {
        // Value and mask are the same bit, so light navigation bars are turned on and nothing else
        // changes.
        w.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
