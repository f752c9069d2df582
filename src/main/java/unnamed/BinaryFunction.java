/*
 * A two-argument callback that folds one element into an accumulator.
 */
package unnamed;

/** The operation CoroutineElement.fold applies: (accumulated, element) -> accumulated. */
public interface BinaryFunction {
    Object invoke(Object accumulated, Object element);
}
