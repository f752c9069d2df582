package unnamed;

import android.view.View;
import android.view.Window;

public class LightStatusBarStyle extends SystemBarController {
    public final Window window;

    public LightStatusBarStyle(Window window) {
        this.window = window;
    }

    @Override // unnamed.SystemBarController
    public final void setLightStatusBars(boolean light) {
        Window window = this.window;
        if (light) {
            // Drop the translucent status flag, draw the bar background and set the light status bar flag.
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | 8192);
            return;
        }
        View decor2 = window.getDecorView();
        // Turning light off only clears the 8192 bit (-8193 is its complement); the window flags
        // changed above stay as they are.
        decor2.setSystemUiVisibility(decor2.getSystemUiVisibility() & (-8193));
    }
}
