package unnamed;

/**
 * Elements merge through combine, and resumeWith receives a value and a continuation.
 */
public interface CoroutineElement {
	
	TaskContextElement get(TaskContextKey key);
	
	CoroutineElement minusKey(TaskContextKey key);

	Object fold(Object initial, BinaryFunction operation);
	
	CoroutineElement plus(CoroutineElement context);
	
}
