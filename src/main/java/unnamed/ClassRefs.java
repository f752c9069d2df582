/*
 * Returns the given Class unchanged; an identity helper.
 */
package unnamed;

public final class ClassRefs {
    private ClassRefs() {
    }

    public static Class<?> of(Class<?> type) {
        return type;
    }
}
