/*
 * Handles one decoded method call and answers through the given result callback.
 */
package unnamed;

public interface CallHandler {
    void onMethodCall(CallRecord call, ResultCallback result);
}
