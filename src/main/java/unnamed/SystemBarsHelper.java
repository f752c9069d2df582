package unnamed;

import android.view.WindowInsetsController;

/**
 * Each call passes one flag as the mask, so only that appearance bit changes and the others keep
 * their state.
 */
public abstract class SystemBarsHelper {

    // 16 is APPEARANCE_LIGHT_NAVIGATION_BARS
    public static void clearLightNavigationBars(final WindowInsetsController w) {
        w.setSystemBarsAppearance(0, 16);
    }

    // 8 is APPEARANCE_LIGHT_STATUS_BARS
    public static void clearLightStatusBars(final WindowInsetsController w) {
        w.setSystemBarsAppearance(0, 8);
    }

    public static void setLightNavigationBars(final WindowInsetsController w) {
        // Value and mask are both 16, so light navigation bars are turned on and nothing else
        // changes.
        w.setSystemBarsAppearance(16, 16);
    }
}
