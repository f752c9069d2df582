/*
 * View that keeps the latest display features and lays itself out again whenever they change.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.List;

/** A view that lays itself out around the display's fold and hinge features. */
public class LayoutView extends View {
    /**
     * Starts empty so that layout code can read it before any update arrives.
     */
    public List displayFeatures = EmptyLists.INSTANCE;

    public LayoutView(Context context) {
        super(context);
    }

    public void setWindowInfoListenerDisplayFeatures(LayoutInfo info) {
        displayFeatures = info.getDisplayFeatures();
        // Asks for a new measure and layout pass so that the new features take effect.
        requestLayout();
    }
}
