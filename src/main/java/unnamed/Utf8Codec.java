/*
 * Converts between Java strings and UTF-8 byte buffers. Encode wraps a fresh byte array, and
 * decode copies out of a duplicate so the caller's buffer keeps its position.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Strings as UTF-8 bytes.
 */
public final class Utf8Codec {
    public static ByteBuffer encode(String text) {
        return ByteBuffer.wrap(text.getBytes(TextCharsets.UTF_8));
    }

    /** Reads the remaining bytes without moving the buffer's position. */
    public static String decode(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return new String(bytes, TextCharsets.UTF_8);
    }
}
