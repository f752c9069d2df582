/*
 * Holds one shared, immutable, empty map constant.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class Defaults {
    public static final Map EMPTY_PARAMS = Collections.emptyMap();
}
