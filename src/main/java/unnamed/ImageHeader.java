/*
 * Mutable holder of image metadata that is passed along to ImageSource.decode.
 */
package unnamed;

import android.graphics.Matrix;

/** What is known about an image before decoding: its rotation in degrees and a transform. */
public class ImageHeader {
    public int rotation;
    public Matrix transform;
}
