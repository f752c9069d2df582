package unnamed;

/** A continuation that is also a caller frame. */
public interface Completion extends Resumable, CallerFrame {
}
