/*
 * Answer path for a single message. MethodDispatcher reads a null buffer as not implemented.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface MessageReply {
    void reply(ByteBuffer reply);
}
