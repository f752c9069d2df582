/*
 * Optional reply hook that implementers override only when they need the reply.
 */
package unnamed;

/**
 * Receives the decoded reply to a message sent to the Dart side. Ignored unless overridden.
 */
public interface ResultListener {
    default void onMessageReply(Object reply) {
    }
}
