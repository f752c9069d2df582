/*
 * Messaging between the app and the Dart side, keyed by channel name, with binary payloads and a
 * reply path for each message.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries binary messages between the app and the Dart side, one handler per channel name.
 */
public interface MessageBus {
    /** Sends to the Dart side; reply, when given, receives its answer (null for none). */
    void send(String channel, ByteBuffer message, MessageReply reply);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, MessageHandler handler);

    /**
     * Handler for one channel. Each message arrives with its own reply object.
     */
    interface MessageHandler {
        void onMessage(ByteBuffer message, MessageReply reply);
    }
}
