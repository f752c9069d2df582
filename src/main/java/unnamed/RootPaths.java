/*
 * Maps the path names used in one authority's content URIs to their root directories.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

/** A file provider's authority and its roots: the path name in a content URI -> its directory. */
public final class RootPaths {
    public final String authority;
    /**
     * Filled after construction. If a name is added twice, only the later directory is kept.
     */
    public final HashMap<String, File> roots = new HashMap<>();

    public RootPaths(String authority) {
        this.authority = authority;
    }
}
