// Stand-in for androidx.window.extensions.layout.DisplayFeature, the window-extensions type
// the device supplies at run time (not published on Maven Central).
package androidx.window.extensions.layout;

import android.graphics.Rect;

public interface DisplayFeature {
    Rect getBounds();
}
