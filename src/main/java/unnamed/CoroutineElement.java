package unnamed;

/**
 * Elements merge through plus, and fold receives an initial value and an operation.
 */
public interface CoroutineElement {
	
	TaskContextElement get(TaskContextKey key);
	
	CoroutineElement minusKey(TaskContextKey key);

	Object fold(Object initial, BinaryFunction operation);
	
	CoroutineElement plus(CoroutineElement context);
	
}
