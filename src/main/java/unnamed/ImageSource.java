/*
 * Strategy that turns raw image bytes, plus header metadata, into a Bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface ImageSource {
    /** Decodes the buffer's remaining bytes; null when it can't. */
    Bitmap decode(ByteBuffer buffer, ImageHeader header);
}
