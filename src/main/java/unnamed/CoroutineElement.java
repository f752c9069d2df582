package unnamed;

/**
 * Elements merge through combine, and resumeWith receives a value and a continuation.
 */
public interface CoroutineElement {
	
	public abstract CoroutineEntry createRequest(final MessageCodec eventLoop);
	
	public abstract CoroutineElement withHandler(final MessageCodec eventLoop);

	public abstract Object resumeWith(final Object value, final ResumeHandler continuation);
	
	public abstract CoroutineElement combine(final CoroutineElement context);
	
}
