/*
 * String predicates that work character by character.
 */
package unnamed;

public final class StringUtils {
    /** True when every character is white space, so also for "". */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            // Character.isWhitespace covers spaces, tabs, line breaks and other Unicode space
            // separators, but not non-breaking spaces.
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
