/*
 * Holds a function object's fixed argument count, set once at construction.
 */
package unnamed;

/** Base of function objects; keeps the number of arguments they take. */
public abstract class AbstractLambda {
    public final int arity;

    public AbstractLambda(int arity) {
        this.arity = arity;
    }
}
