package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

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
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            return;
        }
        View decor = window.getDecorView();
        // Turning light off only clears the light status bar bit; the window flags
        // changed above stay as they are.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
