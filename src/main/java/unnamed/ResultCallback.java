/*
 * Three-way outcome of a method call: a value, an error, or not implemented.
 */
package unnamed;

/**
 * The answer to one method call: exactly one of the three methods is called, once.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
