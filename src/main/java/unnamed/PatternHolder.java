/*
 * Holds one regular expression, compiled once when the holder is built.
 */
package unnamed;

import java.util.regex.Pattern;

public final class PatternHolder {
    public final Pattern pattern;

    /** Kind 1: a SHA-256 digest as 64 lowercase hex digits. */
    public PatternHolder(int kind) {
        // Use matcher(...).matches() for whole-string checks, because find also accepts longer
        // strings that contain a match.
        this.pattern = Pattern.compile("[0-9a-f]{64}");
    }
}
