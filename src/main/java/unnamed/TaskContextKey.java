package unnamed;

/** Identifies one kind of element in a CoroutineElement context; keys compare by identity. */
public interface TaskContextKey {
}
