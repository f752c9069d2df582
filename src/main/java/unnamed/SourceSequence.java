package unnamed;

/** The sequence a OnceSequence hands out. */
public interface SourceSequence extends ItemSequence {
}
