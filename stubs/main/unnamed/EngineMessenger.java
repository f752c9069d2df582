/*
 * Stand-in for the Flutter engine's binary messenger, which joins the app's channels to the Dart
 * UI. Here the Dart side is whoever sets `dart` (the console or a test).
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class EngineMessenger implements MessageBus {
    /** The Dart side: receives what the app sends and may answer through reply. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, MessageReply reply);
    }

    public final Map<String, MessageHandler> handlers = new HashMap<>();
    public DartSide dart;

    @Override
    public void send(String channel, ByteBuffer message, MessageReply reply) {
        if (dart != null) {
            dart.onMessage(channel, message, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a message from the Dart side; a channel with no handler gets a null reply. */
    public void deliver(String channel, ByteBuffer message, MessageReply reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
