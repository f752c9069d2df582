// Stands in for gomobile's go.Seq runtime (the Java half of the Go bindings). There is no native
// library here: the Go core's native methods are Robolectric shadows (stubs/robolectric).
package go;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Seq {
    /** A Java object that names a native object by refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** refnum -> the Java objects holding it, one entry per reference. */
    private static final HashMap<Integer, List<Proxy>> holders = new HashMap<>();

    private Seq() {}

    /** Would load the native library; there is none to load. */
    public static void touch() {}

    /** Registers p as a holder of refnum. */
    public static void trackGoRef(int refnum, Proxy p) {
        incGoRef(refnum, p);
    }

    /** Adds one reference to refnum, held by p. */
    public static synchronized void incGoRef(int refnum, Proxy p) {
        holders.computeIfAbsent(refnum, k -> new ArrayList<>()).add(p);
    }
}
