/*
 * Callback carrying one yes-or-no answer about whether a key event was consumed.
 */
package unnamed;

/**
 * Told whether the Dart side handled a key event.
 */
public interface HandledCallback {
    void onHandled(boolean handled);
}
