/*
 * Unchecked error that carries a channel's error code and optional details alongside the message.
 */
package unnamed;

/**
 * An error envelope from the other side of a channel.
 */
public final class PlatformException extends RuntimeException {
    public final String code;
    public final Object details;

    public PlatformException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
