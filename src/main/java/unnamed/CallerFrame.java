/*
 * Links a suspended frame to its caller, forming a chain that can be walked.
 */
package unnamed;

/** A frame of a suspended call chain; getCallerFrame is the frame that called it. */
public interface CallerFrame {
    CallerFrame getCallerFrame();
}
