/*
 * Two-way conversion between one message value and its byte form.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A message codec: one value to bytes and back.
 */
public interface PayloadCodec {
    ByteBuffer encodeResult(Object message);

    Object decodeMessage(ByteBuffer message);
}
