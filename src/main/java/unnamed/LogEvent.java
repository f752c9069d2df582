/*
 * Closed set of named events. Renaming a constant changes the name that event is logged under.
 */
package unnamed;

/**
 * The events written to zallator-events.log, by name.
 */
public enum LogEvent {
    UPDATE_FAILED,
    SUPPORT_SENT,
    SUPPORT_FAILED,
    ACCOUNT_SIGN_OUT,
    ACCOUNT_SIGN_IN_OK,
    ACCOUNT_SIGN_IN_FAILED,
    VPN_CONNECTED,
    VPN_CONNECT_FAILED,
    VPN_CONNECT_REQUEST,
    VPN_DISCONNECT_REQUEST
}
