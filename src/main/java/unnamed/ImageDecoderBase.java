/*
 * Wraps an ImageSource so that decoding leaves the caller's buffer position where it was, and the
 * same bytes can be read again.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Decodes through its ImageSource; the buffer position is left as it was. */
public class ImageDecoderBase {
    public final int kind;
    public final ImageSource source;

    public ImageDecoderBase(int kind, ImageSource source) {
        this.kind = kind;
        this.source = source;
    }

    public Bitmap decode(ByteBuffer buffer, ImageHeader header) {
        // Saved because the source may consume the buffer, and restored whenever decode returns,
        // including when it returns null.
        int position = buffer.position();
        Bitmap bitmap = source.decode(buffer, header);
        buffer.position(position);
        return bitmap;
    }
}
