/*
 * Converts method calls, and their success or error results, to and from ByteBuffers; each decoder
 * must read what the matching encoder writes.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A method codec: calls one way, result envelopes the other. decodeEnvelope throws
 * PlatformException for an error envelope.
 */
public interface EnvelopeCodec {
    ByteBuffer encodeMethodCall(CallRecord call);

    CallRecord decodeMethodCall(ByteBuffer call);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message);

    ByteBuffer encodeErrorEnvelopeWithDetails(String code, String message, Object details);

    Object decodeEnvelope(ByteBuffer envelope);
}
