/*
 * Immutable snapshot of a window's display features.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app-side window layout: an unmodifiable copy of the display features. */
public final class LayoutInfo {
    private final List displayFeatures;

    public LayoutInfo(List features) {
        // Copying first means later edits to the caller's list never show through here. The
        // unmodifiable wrapper stops readers from editing it.
        this.displayFeatures = Collections.unmodifiableList(new ArrayList<>(features));
    }

    public List getDisplayFeatures() {
        return displayFeatures;
    }
}
